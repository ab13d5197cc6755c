// Stand-in for the Baidu map SDK's MapPoi: a tapped map label (never produced without a renderer).
package com.baidu.mapapi.map;

public class MapPoi {
}
