/*
 * Static checks that accept or reject user-entered email, password, name and user-name strings by
 * length and regular expressions.
 */
package com.obladex.prometheus.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateHelper {

    private static final String[] noneEmailRegexes = {
            "\\A.*[._%+\\-]{2,}.*\\Z", //not allow 2 or more special characters following to each other
            "\\A[^@]{65,}@[^@]+\\Z",  // local part longer than 64 characters
            "\\A[^@]+@[^@]{256,}\\Z"  // domain part longer than 255 characters
    };
    private static final String emailRegex = "\\A(\\w[\\w._%+\\-]*\\w|\\w)" // local part
                     + "@[a-zA-Z0-9][a-zA-Z0-9.\\-]*" // followed by 1st email subdomain
                     + "\\.[a-zA-Z0-9]+\\Z"; // ...and mandatory email domain
    /**
     * Allows 6 to 15 lowercase letters, digits, underscores or hyphens; "john_doe" passes, while
     * "John" fails on both case and length.
     */
    private static final String userNameRegex = "^[a-z0-9_-]{6,15}$";
    /**
     * Allows 1 to 15 lowercase letters, digits, whitespace, underscores or hyphens, so uppercase
     * letters are rejected.
     */
    private static final String nameRegex = "^[a-z\\s0-9_-]{1,15}$";
    private static final String settingGoalContentRegex = "";
    public static boolean isValidEmailAddress(String email) {
        if (email == null || email.length() == 0 || !email.matches(emailRegex)) {
            return false;
        }
        for (String regex : noneEmailRegexes) {
            if (email.matches(regex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only that the length is at least 6, not the content.
     */
    public static boolean isValidLengthPassword(String password) {

        if (password == null || password.length() < 6) {
            return false;
        }
        return true;
    }

    public static boolean isValidName(String name) {
        if (name == null || name.length() == 0 || !name.matches(nameRegex)) return false;

        return true;
    }
    /**
     * Returns true when at least one ASCII letter appears anywhere; "12345a" passes and "123456"
     * fails.
     */
    public static boolean isValidTypePassword(String password) {

        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher m = p.matcher(password);
        boolean b = m.find();


        if (!b) {
            return false;
        }
        return true;
    }

    public static boolean isValidUserName(String userName) {
        if (userName == null || userName.length() == 0 || !userName.matches(userNameRegex)) return false;

        return true;
    }



}
