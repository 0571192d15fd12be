/* Small working replacement for part of the Rentavik ad SDK: a resource fetched by its url. */
package com.rentavik.lib.component.networkcomponent.rentavik;

public interface IResourse<T> {
    T getResource(String aUrl);
}
