/*
 * Holds one list row as plain fields, with a getter and a setter for each; nothing here is
 * computed or checked. PinyinComparator orders rows by sortLetters and then by pinyin, so those
 * two fields must be set before a list is sorted.
 */
package com.eltatix.util.model;

/**
 * One row of the contact, company and blacklist lists: the display data plus the sort letter
 * ("*", "A" to "Z" or "#") and the pinyin the lists are sorted and filtered by.
 */
public class SortModel {

	private int id;
	private String name;
	/**
	 * PinyinComparator ranks "*" first and null or "#" last. Any other value goes in the middle,
	 * ordered by String.compareTo, so a lowercase "a" would sort after "Z".
	 */
	private String sortLetters;
	/**
	 * Compared ignoring case within one sort letter; a row with null pinyin sorts before its
	 * non-null neighbours in the same group.
	 */
	private String pinyin;
	/** Index of the row's source in the list it was built from. */
	private int position;
	private float rating;
	private String avatar;
	/**
	 * getTels and setTels pass this same array, so a caller that changes its elements changes the
	 * row.
	 */
	private String[] tels;
	private String business_domains;
	private boolean is_tell;
	private boolean is_message;
	private boolean is_request;
	private int account_type;
	private int account_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String[] getTels() {
		return tels;
	}

	public void setTels(String[] tels) {
		this.tels = tels;
	}

	public String getBusiness_domains() {
		return business_domains;
	}

	public void setBusiness_domains(String business_domains) {
		this.business_domains = business_domains;
	}

	public boolean isIs_tell() {
		return is_tell;
	}

	public void setIs_tell(boolean is_tell) {
		this.is_tell = is_tell;
	}

	public boolean isIs_message() {
		return is_message;
	}

	public void setIs_message(boolean is_message) {
		this.is_message = is_message;
	}

	public boolean isIs_request() {
		return is_request;
	}

	public void setIs_request(boolean is_request) {
		this.is_request = is_request;
	}

	public int getAccount_type() {
		return account_type;
	}

	public void setAccount_type(int account_type) {
		this.account_type = account_type;
	}

	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}
}
