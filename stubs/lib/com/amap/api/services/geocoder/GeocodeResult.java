/* Stand-in for AMap's GeocodeResult (AMap search SDK, not served by any registry): the stand-in never geocodes forward, so this is only a type. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
