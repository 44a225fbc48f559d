/** Replacement for the MagicShow library's InitFilterListener, written from its callers in this app. */
package com.zero.magicshow.common.iface;

public interface InitFilterListener {
    void onInitFilter();
}
