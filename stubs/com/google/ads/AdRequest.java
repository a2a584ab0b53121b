// Stand-in for the ad service SDK: a request for an ad (it carries nothing).
package com.google.ads;

public class AdRequest {
}
