// Stand-in for the Baidu map renderer: the "my location" point shown on the map.
package com.baidu.mapapi.map;

public class MyLocationData {

    final double latitude;
    final double longitude;

    private MyLocationData(Builder builder) {
        latitude = builder.latitude;
        longitude = builder.longitude;
    }

    public static class Builder {
        private double latitude;
        private double longitude;

        /**
         * Accuracy and direction are dropped in this stub, unlike Baidu's builder, which keeps
         * both.
         */
        public Builder accuracy(float accuracy) {
            return this;
        }

        public Builder direction(float direction) {
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(this);
        }
    }
}
