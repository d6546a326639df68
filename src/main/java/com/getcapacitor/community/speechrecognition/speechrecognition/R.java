package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {

  private R() {}

  public static final class string {
    public static int my_string = 2131624080;
    private string() {
    }
  }

  public static final class layout {
    public static int bridge_layout_main = 2131427358;
    private layout() {
    }
  }

  public static final class id {
    public static int webview = 2131230951;
    private id() {
    }
  }
}
