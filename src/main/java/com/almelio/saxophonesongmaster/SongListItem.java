/*
 * Holds the display and sort data for one catalog row, and its constructor parses colours, flags
 * and the like count from strings. compareTo orders items by the sort chosen in
 * MainActivity.sortId. Most sorts place songs and lessons first, then coming-soon items, then
 * other types in enum order.
 */
package com.almelio.saxophonesongmaster;

class SongListItem implements Comparable {
	String title;
	String artist;
	int startMajor;
	int startMinor;
	int endMajor;
	int endMinor;
	int limitMajor;
	int order;
	String itemCode;
	boolean starred;
	String instrument;
	String category;
	public ItemType type;
	boolean ableToTry;
	boolean available;
	String releaseDate = null;
	int likes = 0;
	long addedAt;
	long purchaseDate = 0;

	public SongListItem(ItemType type, String itemCode, String title,
			String artist, String color1, String color2, String color3,
			String instrument, int order, String likes, String releaseDate,
			String ableToTry, String category, String available) {

		super();

		this.type = type;
		this.title = title;
		this.artist = artist;
		startMajor = ColorParser.parseColorAt(color1, 0);
		startMinor = ColorParser.parseColorAt(color1, 1);
		endMajor = ColorParser.parseColorAt(color2, 0);
		endMinor = ColorParser.parseColorAt(color2, 1);
		limitMajor = ColorParser.parseColorAt(color3, 0);
		this.order = order;
		this.itemCode = itemCode;
		starred = false;
		this.instrument = instrument;
		// A missing release date becomes the latest possible date, so under the descending
		// byRelease sort such items come first among songs.
		if (releaseDate == null)
			this.releaseDate = "9999-12-31";
		else
			this.releaseDate = releaseDate;

		// ableToTry is set only for the exact string "true"; available is false only for the exact
		// string "false", so null counts as available.
		this.ableToTry = ableToTry != null && ableToTry.equals("true");
		this.available = available == null || !available.equals("false");
		// Integer.parseInt throws NumberFormatException when likes is null or not numeric.
		this.likes = Integer.parseInt(likes);

		this.category = category;
	}

	@Override
	public int compareTo(Object o) {
		SongListItem other = (SongListItem) o;

		boolean isSong = type == ItemType.SONG || type == ItemType.LESSON;
		boolean isOtherSong = (other.type == ItemType.SONG || other.type == ItemType.LESSON);
		boolean isComingSoon = type == ItemType.COMINGSOON;
		boolean isOtherComingSoon = other.type == ItemType.COMINGSOON;
		boolean isNOSS = !isSong && !isComingSoon;
		boolean isOtherNoss = !isOtherSong && !isOtherComingSoon;

		switch (MainActivity.sortId) {

		// Newest purchase comes first: 200 against 100 returns -1. A purchased song sorts before
		// an unpurchased one (date 0), and two unpurchased songs fall back to title order.
		case R.id.byPurDate:
			if (isSong && isOtherSong) {
				if (purchaseDate == 0 && other.purchaseDate == 0)
					return title.compareTo(other.title);
				if (purchaseDate > other.purchaseDate)
					return -1;
				if (purchaseDate == other.purchaseDate)
					return 0;
				return 1;
			}
			if (isSong) {
				return -1;
			}
			if (isOtherSong) {
				return 1;
			}
			if (isComingSoon && isOtherComingSoon) {
				return title.compareTo(other.title);
			}
			if (isComingSoon) {
				return -1;
			}
			if (isOtherComingSoon) {
				return 1;
			}
			return type.compareTo(other.type);

		case R.id.byTitle:
			if (isSong && isOtherSong) {
				return title.compareTo(other.title);
			}
			if (isSong) {
				return -1;
			}
			if (isOtherSong) {
				return 1;
			}
			if (isComingSoon && isOtherComingSoon) {
				return title.compareTo(other.title);
			}
			if (isComingSoon) {
				return -1;
			}
			if (isOtherComingSoon) {
				return 1;
			}
			return type.compareTo(other.type);

		case R.id.byArtist:
			if (isSong && isOtherSong) {
				return artist.compareTo(other.artist);
			}
			if (isSong) {
				return -1;
			}
			if (isOtherSong) {
				return 1;
			}
			if (isComingSoon && isOtherComingSoon) {
				return artist.compareTo(other.artist);
			}
			if (isComingSoon) {
				return -1;
			}
			if (isOtherComingSoon) {
				return 1;
			}
			return type.compareTo(other.type);

		// Songs, lessons and coming-soon items are ordered by release date, newest first; all
		// other types go last, ordered among themselves by type.
		case R.id.byRelease:
			if (isNOSS || isOtherNoss) {
				if (isNOSS && isOtherNoss)
					return type.compareTo(other.type);
				if (isNOSS)
					return 1;
				return -1;
			}
			return -releaseDate.compareTo(other.releaseDate);

		// Sorts oldest addition first, for every item type.
		case R.id.byAdded:
			if (addedAt > other.addedAt)
				return 1;
			if (addedAt == other.addedAt)
				return 0;
			return -1;

		// Songs and lessons are ordered by most likes first, and equal likes compare as 0.
		case R.id.byLikes:
			if (isSong && isOtherSong) {
				if (likes > other.likes)
					return -1;
				if (likes == other.likes)
					return 0;
				return 1;
			}
			if (isSong) {
				return -1;
			}
			if (isOtherSong) {
				return 1;
			}
			return type.compareTo(other.type);

		// Sorts alphabetically by instrument, with items lacking an instrument placed last; type
		// decides only when both instruments are null.
		case R.id.byInst:
			if (instrument != null && other.instrument != null)
				return instrument.compareTo(other.instrument);
			if (instrument != null)
				return -1;
			if (other.instrument != null)
				return 1;
			return type.compareTo(other.type);

		case R.id.byDefault:
			if (order > other.order)
				return 1;
			if (order == other.order)
				return 0;
			return -1;

		// An unknown sort id makes every comparison return -1, so no consistent order is defined.
		default:
			return -1;
		}

	}

	public int getStartMajor() {
		return startMajor;
	}

	public int getEndMajor() {
		return endMajor;
	}

	public String getArtist() {
		return artist;
	}

	public int getOrder() {
		return order;
	}

	public ItemType getType() {
		return type;
	}

	public String getItemCode() {
		return itemCode;
	}

	public boolean isStarred() {
		return starred;
	}

	public String getTitle() {
		return title;
	}

	public boolean isAbleToTry() {
		return ableToTry;
	}

	public boolean isAlto() {
		return instrument != null && instrument.equals("alto");
	}

	public boolean isNone() {
		return instrument != null && instrument.equals("none");
	}

	/**
	 * Returns true when no instrument is set, not only for "tenor".
	 */
	public boolean isTenor() {
		return instrument == null || instrument.equals("tenor");
	}

	public void setPurchaseDate(long purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setAddedAt(long addedAt) {
		this.addedAt = addedAt;
	}

}
