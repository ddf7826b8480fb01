/*
 * Holds a native address as an opaque handle: the two-argument constructor stores the long, and
 * getCPtr returns it for native calls.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_libtorrent__aux__noexcept_movableT_libtorrent__tcp__endpoint_t {
  private transient long swigCPtr;

  public SWIGTYPE_p_libtorrent__aux__noexcept_movableT_libtorrent__tcp__endpoint_t() {
    this.swigCPtr = 0;
  }

  public SWIGTYPE_p_libtorrent__aux__noexcept_movableT_libtorrent__tcp__endpoint_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  public static long getCPtr(SWIGTYPE_p_libtorrent__aux__noexcept_movableT_libtorrent__tcp__endpoint_t obj) {
    // A null wrapper yields address 0, the same value the no-argument constructor stores.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
