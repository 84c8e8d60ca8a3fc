/*
 * Stand-in for Tapjoy's com.tapjoy.TJActionRequest (an ad/offerwall service, not rebuilt here): a
 * purchase or reward request from placement content, which this stand-in's content never makes.
 */
package com.tapjoy;

public interface TJActionRequest {
}
