// Stand-in for the photo picker's configuration (not served by any registry): how many images may
// be picked and the colour of its Done button; Builder makes one.
package nl.changer.polypicker;

public class Config {
    final int limit;
    final int colour;

    Config(int limit, int colour) {
        this.limit = limit;
        this.colour = colour;
    }

    public static class Builder {
        private int limit = Integer.MAX_VALUE;
        private int colour = android.R.color.darker_gray;

        /** The most images that may be picked. */
        public Builder setSelectionLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /** The colour resource of the Done button (the picker's only bar). */
        public Builder setTabBackgroundColor(int colour) {
            this.colour = colour;
            return this;
        }

        public Config build() {
            return new Config(limit, colour);
        }
    }
}
