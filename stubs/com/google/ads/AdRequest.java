// Stand-in for the ad SDK's AdRequest (the ad service is not rebuilt here): a request carries nothing.
package com.google.ads;

/**
 * In this stub a request carries no keywords or test settings, which the SDK's AdRequest can hold.
 */
public class AdRequest {
}
