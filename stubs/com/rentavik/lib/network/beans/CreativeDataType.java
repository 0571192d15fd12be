/* Small working replacement for part of the Rentavik ad SDK: the kinds of creative a reply carries. */
package com.rentavik.lib.network.beans;

public enum CreativeDataType {
    Html(1), Video(2), OfferWall(3);

    private final int mCode;

    CreativeDataType(int aCode) {
        mCode = aCode;
    }

    /**
     * @return the code of this type in the replies of the ad network.
     */
    public int getCode() {
        return mCode;
    }
}
