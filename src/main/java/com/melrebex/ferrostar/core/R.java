package com.melrebex.ferrostar.core;

public final class R {

  private R() {}

  public static final class string {
    public static int notification_channel_description = 2131624087;

    private string() {}
  }
}
