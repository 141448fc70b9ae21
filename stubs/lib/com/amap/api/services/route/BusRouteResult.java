/* Stand-in for AMap's BusRouteResult (AMap search SDK, not served by any registry): the stand-in plans only ride routes, so this is only a type. */
package com.amap.api.services.route;

public class BusRouteResult {
}
