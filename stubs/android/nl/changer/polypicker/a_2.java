// Stand-in for the photo picker's configuration (not served by any registry): how many images may
// be picked and the colour of its Done button; a_3 is its builder.
package nl.changer.polypicker;

public class a_2 {
    final int limit;
    final int colour;

    a_2(int limit, int colour) {
        this.limit = limit;
        this.colour = colour;
    }

    public static class a_3 {
        private int limit = Integer.MAX_VALUE;
        private int colour = android.R.color.darker_gray;

        /** The most images that may be picked. */
        public a_3 b(int limit) {
            this.limit = limit;
            return this;
        }

        /** The colour resource of the Done button. */
        public a_3 a(int colour) {
            this.colour = colour;
            return this;
        }

        public a_2 a() {
            return new a_2(limit, colour);
        }
    }
}
