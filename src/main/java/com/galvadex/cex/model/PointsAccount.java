/*
 * Groups a member's cards, the available and soon-expiring point figures, active transactions,
 * product redemptions and vouchers. Point figures stay the strings the reply holds. Each list
 * starts empty and is returned directly, so callers share the stored list and can change it.
 */
package com.galvadex.cex.model;

import java.util.ArrayList;

/**
 * The member's balance as returned by getbalance.php and kept in the file "transaction" (Gson,
 * plain field names).
 */
public class PointsAccount {
	private ArrayList<Card> cards = new ArrayList<Card>();
	private String availablePoints = "";
	private String expirySoonPoints = "";
	private String expirySoonDuration = "";
	private ArrayList<Transaction> activeTransactions = new ArrayList<Transaction>();
	private ArrayList<Transaction> productRedemptions = new ArrayList<Transaction>();
	private ArrayList<Voucher> vouchers = new ArrayList<Voucher>();

	public ArrayList<Card> getCards(){return cards;}
	public String getAvailablePoints(){return availablePoints;}
	public String getExpirySoonPoints(){return expirySoonPoints;}
	public String getExpirySoonDuration(){return expirySoonDuration;}
	public ArrayList<Transaction> getActiveTransactions(){return activeTransactions;}
	public ArrayList<Transaction> getProductRedemptions(){return productRedemptions;}
	public ArrayList<Voucher> getVouchers(){return vouchers;}
}
