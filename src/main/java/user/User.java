/*
 * Immutable login user. Its name answers every identifier getter and toString, and selectCurrent
 * picks one user from a loaded list.
 */
package user;

import java.util.List;

/**
 * A login user of the tablet (table SOFTUSER): the name, the password as SOFPASSWORD stores it,
 * and whether the tablet's id is the one PARAMHM1 gives this user.
 */
public class User {

    private final String name;
    private final String passwordHash;
    private final boolean current;

    public User() {
        this("", "", false);
    }

    public User(String name, String passwordHash, boolean current) {
        this.name = name;
        this.passwordHash = passwordHash;
        this.current = current;
    }

    /**
     * The user that PARAMHM1 assigns to this tablet, else the first one, else an empty user.
     */
    public static User selectCurrent(List users) {
        // The list is raw, so each element is cast to User, and the first one with current set
        // wins. For users a, b (current) and c this returns b; if none is current, it returns a.
        for (Object user : users) {
            if (((User) user).current) return (User) user;
        }
        // An empty list gives a user with an empty name and password.
        return users.isEmpty() ? new User() : (User) users.get(0);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    public String getCode() {
        return name;
    }

    public String getIdentifier() {
        return name;
    }

    public String getLogin() {
        return name;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    @Override
    public String toString() {
        return name;
    }
}
