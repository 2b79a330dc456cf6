/*
 * ORMLite-mapped user account that also keeps a static cache of the one user marked active.
 * getCurrentUser fills that cache lazily from the row whose active column is true. activate and
 * deactivate change the flag, update the cache and save the row. The static lookup helpers pass
 * User.class to the generic BaseModel methods. Every instance is built with a UserCrudHandler as
 * its CRUD listener, so deleting a user runs that handler's cleanup.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class User extends BaseModel<User> {

	@DatabaseField(generatedId = true)
	public Integer id;

    /**
     * Shared by all instances and filled once with "email" by the static block below;
     * getJConditionFields hands this same list to BaseModel.
     */
    private static List<String> jConditionFields = new ArrayList<>();

	/**
	 * Null until getCurrentUser loads a row or setCurrentUser, activate or deactivate assigns it.
	 */
	private static User currentUser;

	@DatabaseField(canBeNull = false, unique = true)
	public String email = null;

	@DatabaseField(canBeNull = false, unique = true)
    public String token = null;

	@DatabaseField(canBeNull = false, unique = true)
	public String secretKey = null;

	@DatabaseField(canBeNull = true)
	public String cloudMsgId;

	@DatabaseField(canBeNull = true)
	public String osVersion;
	
	@DatabaseField(canBeNull = true)
	public String appVersion;
	
	@DatabaseField(canBeNull = true) 
	public Integer product;

	@DatabaseField(canBeNull = true)
	public String bikeID;

	@DatabaseField(canBeNull = true)
	public Integer tcAgreed;

	@DatabaseField(canBeNull = true)
	public String lang;

	@DatabaseField(canBeNull = true)
	public Boolean active = false;
	
	public User() {
		super();
		setCrudListener(new UserCrudHandler());
	}
	
	/**
	 * When the query finds no active user the cache stays null, so the next call queries again
	 * instead of caching the miss.
	 */
	public static User getCurrentUser() throws SQLException {
		if (null == currentUser) {
			currentUser = User.getOneBy("active", true);
		}
		return currentUser;
	}
	
	public static void setCurrentUser(User user) {
		currentUser = user;
	}

	public static void createFromHashMap(HashMap<String, String> userAttributes) throws IllegalAccessException, InstantiationException, SQLException {
	    BaseModel.createFromHashMap(User.class, userAttributes);
	}
	
	public void activate() throws SQLException {
		// Must run before the cache is set: each deactivate call clears currentUser, so assigning
		// it first would be undone.
		User.deactivateOtherUsers(this);
		this.active = true;
		currentUser = this;
		this.save();
	}
	
	public void deactivate() throws SQLException {
		this.active = false;
		currentUser = null;
		this.save();
	}
	
	/**
	 * Users are compared by object identity, so only the very instance passed in is skipped; every
	 * other loaded active row is set inactive and saved.
	 */
	public static void deactivateOtherUsers(User currentUser) throws SQLException {
		List<User> activeUsers = User.listBy("active", true);
		for (User user : activeUsers) {
			if (user != currentUser) {
				user.deactivate();
			}
		}
	}

	@Override
	protected List<String> getJConditionFields() {
		return jConditionFields;
	}

	@Override
	public boolean exists() throws SQLException {
        // Existence is decided only by email, which the mapping declares unique.
        return existsWith("email", this.email);
    }

    public static boolean existsWith(String fieldName, Object fieldValue) throws SQLException {
        return BaseModel.existsWith(User.class,  fieldName, fieldValue);
    }
    public static User getOneBy(String fieldName, Object fieldValue) throws SQLException {
        return BaseModel.getOneBy(User.class, fieldName, fieldValue);
    }
    public static User getOneAndNotify(String fieldName, Object fieldValue, boolean asNew) throws SQLException {
        return BaseModel.getOneAndNotify(User.class, fieldName, fieldValue, asNew);
    }
    public static List<User> listAll() throws SQLException {
        return BaseModel.listAll(User.class);
    }
    public static List<User> listBy(String fieldName, Object fieldValue) throws SQLException {
        return BaseModel.listBy(User.class, fieldName, fieldValue);
    }
    static {
        jConditionFields.add("email");
    }
}
