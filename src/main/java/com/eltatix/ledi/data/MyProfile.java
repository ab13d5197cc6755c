/*
 * Jackson-mapped profile record with identity, contact, verification flags, birth date split into
 * year, month and day ints, an avatar url and a QR thumbnail. Unknown keys are ignored. Absent
 * date parts read as zero, so a zero means the JSON gave either zero or nothing.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MyProfile {

	public MyProfile() {
		
	}
	
	public int id;
	public String username;
	public String nickname;
	public int contact_id;
	public String contact_name;
	public int contact_gender;
	public String constellation;
	public String bio;
	public boolean is_verified;
	public boolean securitied;
	public int birth_year;
	public int birth_month;
	public int birth_day;
	public String avatar_url;
	public String qrcode_thumb;
}
