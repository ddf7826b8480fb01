/*
 * Opaque handle that keeps a native address in a long and exposes it only through getCPtr.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_std__bitsetT_97_t {
  private transient long swigCPtr;

  public SWIGTYPE_p_std__bitsetT_97_t() {
    this.swigCPtr = 0;
  }

  public SWIGTYPE_p_std__bitsetT_97_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  public static long getCPtr(SWIGTYPE_p_std__bitsetT_97_t obj) {
    // Null maps to address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
