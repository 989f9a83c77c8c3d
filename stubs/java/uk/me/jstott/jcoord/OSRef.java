/*
 * Stand-in for jcoord's OSRef: a British National Grid easting and northing, and its grid reference.
 */
package uk.me.jstott.jcoord;

public class OSRef {
	private final double easting;
	private final double northing;

	OSRef(double easting, double northing) {
		this.easting = easting;
		this.northing = northing;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	/** Two letters of the 100 km square, then easting and northing in 100 m, e.g. "NN166712". */
	public String toSixFigureString() {
		int e100 = (int) Math.floor(easting / 100000);
		int n100 = (int) Math.floor(northing / 100000);
		// The 500 km square: S and T in the south, N and O above them, H at the top.
		char first = n100 < 5 ? (e100 < 5 ? 'S' : 'T') : n100 < 10 ? (e100 < 5 ? 'N' : 'O') : 'H';
		// The 100 km square in a 5x5 grid lettered A to Z without I, from the top left.
		int second = 'A' + (4 - n100 % 5) * 5 + e100 % 5;
		if (second >= 'I')
			second++;
		int e = (int) Math.floor((easting - 100000 * e100) / 100);
		int n = (int) Math.floor((northing - 100000 * n100) / 100);
		return String.format("%c%c%03d%03d", first, (char) second, e, n);
	}
}
