/*
 * Holds the fields of one tracking request in an inner Request bean that callers fill through
 * setters on the object returned by getData. setValidCookies overwrites that bean's cookie array
 * with whatever CookieManager.getValidCookies returns. Request is a non-static inner class, so its
 * equals and hashCode include the enclosing TrackRequest as well as every field.
 */
package com.rentavik.lib.network.beans;

import com.rentavik.lib.network.beans.cookie.CookieHolder;
import com.rentavik.lib.network.beans.cookie.CookieManager;
import com.rentavik.lib.network.beans.cookie.ICookieRequest;

import java.util.Arrays;

public class TrackRequest implements ICookieRequest {

    /**
     * Each Request is bound to the TrackRequest that created it, so a Request cannot exist without
     * an outer instance.
     */
    public class Request {
        private UserAgentInfo userAgentInfo;
        private String publisher;
        private String Id;
        private CookieHolder[] cookie;
        private String zone;
        /**
         * Defaults: encData and placement start empty and type starts as "tq", while
         * userAgentInfo, publisher, Id, cookie and zone start null.
         */
        private String encData = "";
        private String placement = "";
        private String type = "tq";

        public void setUserAgentInfo(UserAgentInfo userAgentInfo) {
            this.userAgentInfo = userAgentInfo;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }

        public void setId(String id) {
            Id = id;
        }

        public void setEncData(String encData) {
            this.encData = encData;
        }

        public void setCookie(CookieHolder[] cookie) {
            this.cookie = cookie;
        }

        public void setPublisher(String publisher) {
            this.publisher = publisher;
        }

        public void setPlacement(String placement) {
            this.placement = placement;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public int hashCode() {
            // Folds the outer object and then each field into the result with the multiplier 31,
            // in a fixed order; a null field adds 0. For example, after the outer hash h the
            // result is 31 * 1 + h, and the next step multiplies that by 31 before adding Id's
            // hash.
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((Id == null) ? 0 : Id.hashCode());
            // Arrays.hashCode hashes the cookie array by its elements, so two arrays with equal
            // holders in the same order hash alike, and a null array gives 0.
            result = prime * result + Arrays.hashCode(cookie);
            result = prime * result + ((encData == null) ? 0 : encData.hashCode());
            result = prime * result + ((placement == null) ? 0 : placement.hashCode());
            result = prime * result + ((publisher == null) ? 0 : publisher.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            result = prime * result + ((userAgentInfo == null) ? 0 : userAgentInfo.hashCode());
            result = prime * result + ((zone == null) ? 0 : zone.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Checks exactly the same fields as hashCode so the two stay consistent; a field added
            // to one must be added to the other.
            if (this == obj) return true;
            if (obj == null) return false;
            // Comparing classes rather than using instanceof means a subclass instance is never
            // equal to a plain Request.
            if (getClass() != obj.getClass()) return false;
            Request other = (Request) obj;
            // TrackRequest does not override equals, so this is an identity check: Requests from
            // two different TrackRequest objects are never equal, even with identical fields.
            if (!getOuterType().equals(other.getOuterType())) return false;
            if (Id == null) {
                if (other.Id != null) return false;
            } else if (!Id.equals(other.Id)) return false;
            // Compares cookie arrays element by element; two null arrays count as equal.
            if (!Arrays.equals(cookie, other.cookie)) return false;
            if (encData == null) {
                if (other.encData != null) return false;
            } else if (!encData.equals(other.encData)) return false;
            if (placement == null) {
                if (other.placement != null) return false;
            } else if (!placement.equals(other.placement)) return false;
            if (publisher == null) {
                if (other.publisher != null) return false;
            } else if (!publisher.equals(other.publisher)) return false;
            if (type == null) {
                if (other.type != null) return false;
            } else if (!type.equals(other.type)) return false;
            if (userAgentInfo == null) {
                if (other.userAgentInfo != null) return false;
            } else if (!userAgentInfo.equals(other.userAgentInfo)) return false;
            if (zone == null) {
                if (other.zone != null) return false;
            } else if (!zone.equals(other.zone)) return false;
            return true;
        }

        private TrackRequest getOuterType() {
            return TrackRequest.this;
        }
    }

    /**
     * Created once with the TrackRequest, and getData returns this same object every time, so all
     * setter calls act on one shared bean.
     */
    private Request data = new Request();

    public Request getData() {
        return data;
    }

    @Override
    public void setValidCookies() {
        // Replaces any array set earlier through setCookie.
        data.setCookie(CookieManager.getValidCookies());
        return;
    }
}
