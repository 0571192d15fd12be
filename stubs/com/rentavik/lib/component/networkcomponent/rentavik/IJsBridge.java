/* Small working replacement for part of the Rentavik ad SDK: what the script of a fullscreen ad may call. */
package com.rentavik.lib.component.networkcomponent.rentavik;

interface IJsBridge {
    void closeActivity();

    void openExternalURL(String url);
}
