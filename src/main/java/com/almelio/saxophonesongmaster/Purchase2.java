/*
 * Describes one purchase of a song or of a time-limited membership. The constructor derives a
 * duration from the product id and then looks up a title in the app's membership or song lists, so
 * parseDuration must run before loadMetadata. The expiry time, purchase time plus duration, drives
 * isExpired and isActive. A separate 186-day rule decides when the single lifetime product needs
 * renewal.
 */
package com.almelio.saxophonesongmaster;

import java.util.Date;
import java.util.List;

public class Purchase2 {
	String productId;
	String orderId;
	long purchaseTime;
	
	long durationMs;
	String title;
	String detail;
	boolean downloaded;
	boolean altoSong;
	
	public Purchase2(String productId, String orderId, long purchaseTime) {
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		
		parseDuration(productId);
		loadMetadata(productId);
	}
	
	
	/**
	 * An id ending in m carries a month count after its last dot, and each month counts as 31
	 * days, so "product.xxx.3m" gives 3 × 31 × 24 × 3600 × 1000 = 8,035,200,000 ms. A null id or a
	 * part that does not parse leaves the duration at 0.
	 */
	private void parseDuration(String productId) {
		
		durationMs = 0;
		
		try {
			if (!productId.endsWith("m"))
				return;
			
			// "product.xxx.3m"
			int lastIndex = productId.lastIndexOf('.');
			int startIndex = lastIndex + 1;
			int monthsPart = Integer.parseInt(productId.substring(startIndex, productId.length() - 1)); // skip final 'm'
			durationMs = monthsPart * 31 * 24 * 3600 * 1000L;
		} catch(Exception ex) {
			
		}
	}
	
	private void loadMetadata(String productId) {
				
		// A nonzero duration marks a membership, named from the catalog's memberships. Otherwise
		// the id is matched as a song, which also sets downloaded when a stored purchase id is
		// above 0, and altoSong when the instrument type is null or "alto".
		if (durationMs != 0) {
			SongCatalog.SongCollection md = MyApplication.packData;
			
			if (md == null)
				return;
			
			for (SongCatalog.CatalogExtra m : md.memberships) {
				try {
					if (m.id.equals(productId)) {
						title = m.name;
						break;
					}
				} catch(Exception ex) {
					
				}
			}
		}else {
			List<SongCatalog.SongInfo> sd = MyApplication.songList;
			
			if (sd == null)
				return;
			 
			for (SongCatalog.SongInfo s : sd) {
				try {
					
                    if(s.songId.equals(productId)) {
                        title = s.title;
                        downloaded = MyApplication.getDataManager().findPurchaseId(s.songId) > 0;
                        altoSong = s.instType == null ? true : s.instType != null && s.instType.equals("alto")  ? true : false;
                        break;
                    }
				} catch(Exception ex) {
					
				}
			}
		}
	}
	
	public static Date now() {
		String path = MyApplication.sharedPath;
		return new Date();
	}
	
	public static long currentTimeMillis() {
		return now().getTime();
	}
	
	public static Date toDate(long timeMs) {
		return new Date(timeMs);
	}
	
	public static String getLifetimeProductId() {
		return "product.membership.onceinalifetime.3m";
	}
	
	public static boolean isLifetimeProduct(String productId) {
		return getLifetimeProductId().equals(productId);
	}
	
	/**
	 * Only the lifetime product can need renewal, once more than 186 days (16,070,400,000 ms) have
	 * passed since purchase, whatever its parsed duration.
	 */
	public boolean needsRenewal() {
		if (!isLifetimeProduct(productId))
			return false;
		
		Date currDate = now(); 
		
		// 186 days
		boolean renewal = (currDate.getTime() - purchaseTime) > (1000L * 3600 * 24 * 186);

		return renewal;
	}
	
	public String getBaseProductId() {
		if (productId.endsWith("_m")) {
			return productId.substring(0, productId.length() - 2);
		}
		return productId;
	}
	
	/**
	 * Both checks return false for null. A purchase without a duration expires at its purchase
	 * time, so it counts as expired right after.
	 */
	public static boolean isExpired(Purchase2 purchase) {
		if (purchase == null)
			return false;
		
		return (purchase.getExpiryTime() < currentTimeMillis());
	}
	
	public static boolean isActive(Purchase2 purchase) {
		if (purchase == null)
			return false;
		
		return (purchase.getExpiryTime() >= currentTimeMillis());
	}
	
	/**
	 * Applies the same month parsing as parseDuration without building an instance; a null id or
	 * an unparsable part gives false.
	 */
	public static boolean isTimeLimited(String productId) {
		boolean ret = false;
		long durationMs = 0;
		
		try {
			String productIdToCheck = productId;

			if (productIdToCheck.endsWith("m")) {
				// "product.xxx.3m"
				int lastIndex = productIdToCheck.lastIndexOf('.');
				int startIndex = lastIndex + 1;
				int monthsPart = Integer.parseInt(productIdToCheck.substring(startIndex, productIdToCheck.length() - 1)); // skip final 'm'
				durationMs = monthsPart * 31 * 24 * 3600 * 1000L;
			}
		} catch(Exception ex) {
			
		}
		
		if (durationMs > 0) {
			ret = true;
		}
	
		return ret;
	}
	
	public long getExpiryTime() {
		return purchaseTime + durationMs;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public long getPurchaseTime() {
		return purchaseTime;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean hasDuration() {
		return durationMs > 0;
	}
}
