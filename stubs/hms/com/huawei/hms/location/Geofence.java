// Stand-in for HMS Location's geofence: a round area under a unique id.
package com.huawei.hms.location;

public class Geofence {
    private final String uniqueId;

    private Geofence(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public static class Builder {
        private String uniqueId;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        // The stand-in plays crossings by id, so area, validity and conversions are not kept.
        public Builder setRoundArea(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setValidContinueTime(long duration) {
            return this;
        }

        public Builder setConversions(int conversions) {
            return this;
        }

        public Geofence build() {
            return new Geofence(uniqueId);
        }
    }
}
