/* Stand-in for AdColony's AdColonyAd (ad services are not rebuilt): the ad a listener hears about. */
package com.jirbo.adcolony;

public class AdColonyAd {
}
