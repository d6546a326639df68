package com.garvano.haultalk.core;

public final class R {

  private R() {}
}
