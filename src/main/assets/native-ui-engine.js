// Page side of NativeUIProjection. Each projection puts the image of its native view into the
// element its selector names while the page has to show web content in that place, and asks the
// native side to hide and reveal the view. Requests go to the nativeUIEngine message listener as
// {key: "id:generation:n", request}; answers come back through receive().
globalThis.WebViewNativeUIEngineRuntime = (() => {
  "use strict";
  // Every document gets its own generation; the native side drops what an older one left.
  const generation = `${Date.now().toString(36)}${Math.random().toString(36).slice(2)}`;
  const projections = new Map();
  const delay = (ms) => new Promise((resolve) => setTimeout(resolve, ms));
  const loaded = () => document.readyState !== "loading" ? Promise.resolve()
    : new Promise((resolve) => document.addEventListener("DOMContentLoaded", resolve, { once: true }));
  const box = (rect) => ({ x: rect.left, y: rect.top, width: rect.width, height: rect.height });

  function send(p, action, fields = {}) {
    const key = `${p.id}:${generation}:${++p.sequence}`;
    return new Promise((resolve, reject) => {
      p.pending.set(key, { resolve, reject });
      // A request the native side drops (closed, hidden meanwhile) fails instead of stalling.
      setTimeout(() => p.pending.delete(key) && reject(new Error(`No answer to ${action}`)), 5000);
      globalThis.nativeUIEngine.postMessage(JSON.stringify({ key, request: { action, ...fields } }));
    });
  }

  const element = (p) => document.querySelector(p.config.projectionSelector);

  // Placements tell the native side where the element is now, in page units.
  const withPlacement = (p, fields) => {
    const target = element(p);
    return p.config.placementHandoff && target
      ? { ...fields, placement: { ...box(target.getBoundingClientRect()), viewportWidth: innerWidth } }
      : fields;
  };

  const frames = (p) => p.images.map(({ image, ids }) => ({ ids, ...box(image.getBoundingClientRect()) }));

  function source(p, url) {
    return p.config.runtime === "capacitor" ? globalThis.Capacitor?.convertFileSrc?.(url) ?? url : url;
  }

  function showImages(p, target, parts) {
    removeImages(p);
    if (getComputedStyle(target).position === "static") target.style.position = "relative";
    const origin = target.getBoundingClientRect();
    p.images = parts.map((part) => {
      const image = document.createElement("img");
      image.alt = "";
      Object.assign(image.style, {
        position: "absolute", margin: "0", pointerEvents: "none",
        left: `${part.x - origin.left - target.clientLeft}px`, top: `${part.y - origin.top - target.clientTop}px`,
        width: `${part.width}px`, height: `${part.height}px`
      });
      image.src = source(p, part.url);
      target.appendChild(image);
      return { image, ids: part.ids };
    });
    return Promise.all(p.images.map(({ image }) => image.decode()));
  }

  function removeImages(p) {
    p.images.forEach(({ image }) => image.remove());
    p.images = [];
  }

  async function capture(p, target) {
    await delay(p.config.captureDelayMs);
    const reply = await send(p, "prepare", {
      ids: ["view"], viewportWidth: innerWidth, captureOwner: p.config.projectionSelector
    });
    if (!reply.token) return;
    p.token = reply.token;
    try {
      await showImages(p, target, reply.parts);
      // In view mode the native side covers at once, so it must know the image is on screen.
      if (p.config.captureMode === "view") await send(p, "prepared", { token: p.token });
    } catch (error) {
      console.error(error);
      await release(p);
    }
  }

  async function project(p, target) {
    if (!p.token) await capture(p, target);
    if (!p.token) return void (p.failed = true);
    const token = p.token;
    const { shown } = await send(p, "cover", { token, parts: frames(p), viewportWidth: innerWidth });
    if (!shown) {
      await release(p);
      return void (p.failed = true);
    }
    p.covered = true;
    // A composited cover puts a native copy over the page until the page has drawn its image.
    if (p.config.captureMode === "composited") await send(p, "painted", { token });
  }

  async function restore(p) {
    p.contact = false;
    const { shown } = await send(p, "restore", withPlacement(p, {
      token: p.token, parts: frames(p), viewportWidth: innerWidth
    }));
    if (shown && p.config.captureMode === "view") {
      // The image stays under the native view, so a later drag can cover again at once.
      p.covered = false;
      return void await send(p, "resume");
    }
    if (shown) await send(p, "restored", { token: p.token });
    await release(p);
  }

  async function release(p) {
    const token = p.token;
    if (!token) return removeImages(p);
    const fields = p.covered ? withPlacement(p, { token }) : { token };
    p.token = null;
    p.covered = false;
    // A cover that a native drag started is released only with a placement.
    const reply = await send(p, "release", fields);
    if (reply.requiresPlacement) await send(p, "release", withPlacement(p, { token }));
    removeImages(p);
  }

  async function step(p) {
    const target = element(p);
    const visible = !p.suspended && p.desired !== "none" && document.visibilityState === "visible" &&
      !!target && target.getClientRects().length > 0 &&
      !(p.failed && p.desired === "web" && p.config.failedFallback === "web");
    if (visible !== p.visible) {
      p.visible = visible;
      await send(p, "visibility", { visible });
      if (!visible) await release(p);
    }
    if (!visible) return;
    // An update left the image stale; a covered one stays until the view comes back.
    if (p.stale && !p.covered) {
      p.stale = false;
      await release(p);
    }
    if (p.desired === "web" && !p.covered && !p.failed) await project(p, target);
    else if (p.desired !== "web" && p.covered && (p.contact || (!p.active && !p.scrolling))) await restore(p);
    // With drag handoff an image is kept ready beneath the native view.
    else if (p.desired === "native" && !p.token && p.config.nativeDragHandoff) await capture(p, target);
  }

  async function sync(p) {
    if (p.busy) return void (p.dirty = true);
    p.busy = true;
    try {
      do {
        p.dirty = false;
        await step(p);
      } while (p.dirty && !p.stopped);
    } catch (error) {
      console.error(error);
    } finally {
      p.busy = false;
    }
  }

  function schedule(p) {
    if (p.scheduled || p.stopped || p.suspended) return;
    p.scheduled = true;
    requestAnimationFrame(() => {
      p.scheduled = false;
      sync(p);
    });
  }

  async function readValues(p) {
    if (!p.config.values) return;
    const { values } = await send(p, "values");
    const target = element(p);
    if (target) for (const [name, binding] of Object.entries(p.config.values)) {
      if (name in values) target.style.setProperty(binding.property ?? `--${name}`, String(values[name]));
    }
  }

  async function update(p) {
    await send(p, "change", { captureOwner: p.config.projectionSelector, retainPending: false });
    p.stale = true;
    p.failed = false;
    await readValues(p);
    schedule(p);
  }

  function route(p, eventName, data) {
    const listeners = p.config.receiveListeners;
    if (!Object.entries(listeners.match).every(([key, value]) => data?.[key] === value)) return;
    if (listeners.update.includes(eventName)) update(p).catch(console.error);
    const routes = ["native", "web", "none"].filter((name) => listeners.projection[name].includes(eventName));
    if (routes.length !== 1 || routes[0] === p.desired) return;
    p.desired = routes[0];
    p.failed = false;
    send(p, "destination", { destination: p.desired }).catch(console.error);
    schedule(p);
  }

  function scroller(target) {
    for (let parent = target.parentElement; parent; parent = parent.parentElement) {
      const style = getComputedStyle(parent);
      if (/auto|scroll/.test(style.overflowX + style.overflowY) &&
        (parent.scrollHeight > parent.clientHeight || parent.scrollWidth > parent.clientWidth)) return parent;
    }
    return document.scrollingElement;
  }

  // Tells the native side how far the element's scroller can still move, for drag handoff.
  function track(p) {
    const target = element(p);
    const container = target && scroller(target);
    const gesture = container && {
      viewport: container === document.scrollingElement
        ? { x: 0, y: 0, width: innerWidth, height: innerHeight } : box(container.getBoundingClientRect()),
      offsetX: container.scrollLeft, offsetY: container.scrollTop,
      rangeX: container.scrollWidth - container.clientWidth, rangeY: container.scrollHeight - container.clientHeight
    };
    send(p, "track", { viewportWidth: innerWidth, gesture }).catch(console.error);
  }

  function listen(p) {
    const changed = () => schedule(p);
    const scrolled = () => {
      p.scrolling = true;
      clearTimeout(p.settle);
      // A scroll has ended when no scroll event came for 150 ms.
      p.settle = setTimeout(() => {
        p.scrolling = false;
        if (p.config.nativeDragHandoff) track(p);
        schedule(p);
      }, 150);
    };
    const observer = new MutationObserver(changed);
    observer.observe(document.documentElement, { childList: true, subtree: true, attributes: true });
    document.addEventListener("scroll", scrolled, true);
    document.addEventListener("visibilitychange", changed);
    addEventListener("resize", changed);
    p.unlisten = () => {
      observer.disconnect();
      document.removeEventListener("scroll", scrolled, true);
      document.removeEventListener("visibilitychange", changed);
      removeEventListener("resize", changed);
      clearTimeout(p.settle);
    };
  }

  return {
    async start(config) {
      this.stop(config.id);
      const p = {
        id: config.id, config, sequence: 0, pending: new Map(), images: [], handles: [],
        desired: "native", token: null, covered: false, unlisten: () => {}
      };
      projections.set(config.id, p);
      await loaded();
      if (p.stopped) return;
      listen(p);
      // Capacitor delivers the plugin's events here; Cordova's come through notify().
      const plugin = config.runtime === "capacitor" ? globalThis.Capacitor?.Plugins?.[config.plugin] : null;
      if (plugin) {
        const listeners = config.receiveListeners;
        const names = new Set([listeners.update, ...Object.values(listeners.projection)].flat());
        p.handles = await Promise.all([...names].map((name) => plugin.addListener(name, (data) => route(p, name, data))));
      }
      const { destination } = await send(p, "connect");
      p.desired = destination;
      await readValues(p);
      if (config.nativeDragHandoff) track(p);
      schedule(p);
    },

    notify(id, eventName, data) {
      const p = projections.get(id);
      if (p) route(p, eventName, data);
    },

    receive(id, key, message, error) {
      const p = projections.get(id);
      if (!p) return;
      if (key === null) {
        // Unasked reports: a touch on the window began or ended, or a native drag covered a token.
        if ("active" in message) p.active = message.active;
        if (message.precovered && message.precovered === p.token) p.covered = true;
        return schedule(p);
      }
      const pending = p.pending.get(key);
      if (!pending) return;
      p.pending.delete(key);
      error === null ? pending.resolve(message) : pending.reject(new Error(error));
    },

    // A touch inside the WebView while covered brings the native view back at once.
    contact(id, token) {
      const p = projections.get(id);
      if (!p || !p.covered || p.token !== token) return false;
      p.contact = true;
      schedule(p);
      return true;
    },

    hide(id) {
      const p = projections.get(id);
      if (!p) return false;
      p.suspended = true;
      p.token = null;
      p.covered = false;
      p.visible = undefined;
      removeImages(p);
      send(p, "reset").catch(console.error);
      return true;
    },

    show(id) {
      const p = projections.get(id);
      if (!p) return;
      p.suspended = false;
      p.desired = "native";
      p.failed = false;
      schedule(p);
    },

    stop(id) {
      const p = projections.get(id);
      if (!p) return;
      p.stopped = true;
      projections.delete(id);
      p.unlisten();
      p.handles.forEach((handle) => handle?.remove());
      removeImages(p);
      p.pending.forEach(({ reject }) => reject(new Error("Projection stopped")));
      p.pending.clear();
    }
  };
})();
