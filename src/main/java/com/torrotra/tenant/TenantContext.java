package com.torrotra.tenant;

/** The tenant that the current thread serves, put in context by the calling application. */
public final class TenantContext {

  private static final ThreadLocal<Integer> EXTERNAL_POD_ID = new ThreadLocal<>();

  private TenantContext() {}

  /** The external pod id of the current thread's tenant, or null when none is set. */
  public static Integer getExternalPodId() {
    return EXTERNAL_POD_ID.get();
  }

  public static void setExternalPodId(Integer externalPodId) {
    EXTERNAL_POD_ID.set(externalPodId);
  }
}
