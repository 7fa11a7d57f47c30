// Stand-in for the Box Android SDK's resource hub, under its shrunk name: the parser needs no more than its type.
package com.box.boxandroidlibv2.b;

import com.box.a.h.e;

public class a_2 implements e {
}
