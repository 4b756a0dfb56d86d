/*
 * Stand-in for the ad service's request (not served; an ad service), made by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
