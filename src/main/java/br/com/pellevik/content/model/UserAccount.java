/*
 * Serializable user account record; id and gender are Integer and so can be null, while showPhone
 * is a primitive boolean that defaults to false.
 */
package br.com.pellevik.content.model;

import java.io.Serializable;
import java.util.Date;

public class UserAccount implements Serializable {

	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	public static final int GENDER_OTHER = 3;

	private static final long serialVersionUID = -7154334199830258696L;

	public Integer id;
	public String email;
	public String password;
	public String name;
	public String phone;
	public Date birthday;
	public Integer gender;
	public boolean showPhone;

	public Date createdDate;
	public String lang;
	
}
