/*
 * Checks that the login table stores and returns every field of a user. Each field gets a distinct
 * value, so a column read into the wrong field fails its own assertion. A blank user is saved
 * first and the full user second. getUser must then return the second save's values, which shows
 * how repeated saves behave.
 */
package com.galvadex.cex.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.RegistrationForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginDaoTest {

    /** The signed-in user comes back from the login table with every column in its own field. */
    @Test
    public void savedUserReadsBackEveryColumn() {
        SQLiteDatabase db = DatabaseManager.getDatabase(RuntimeEnvironment.getApplication());
        LoginDao dao = new LoginDao(db);

        RegistrationForm user = new RegistrationForm();
        user.setUserId(42);
        user.setName("Ann Lee");
        user.setNric("900517105555");
        user.setOtherId("A1234567");
        user.setGender("F");
        user.setBirthday("1990-05-17 00:00:00");
        user.setEmail("ann@example.com");
        user.setAddress("1 Jalan Satu");
        user.setCity("Seremban");
        user.setPostcode("70000");
        user.setState("Negeri Sembilan");
        user.setFacebookName("ann.lee");
        user.setFacebookId("fb42");
        user.setTokenId("tok42");
        user.setPhoneNumber("0123456789");
        user.setCreatedAt("2024-01-02 03:04:05");
        user.setUpdatedAt("2024-02-03 04:05:06");
        user.setPlatform("Android");
        user.setCardNumber("6000123412341234");
        user.setExpiryDate("2027-12-31 00:00:00");
        user.setClassCd("GOLD");
        user.setNfcTagId("nfc42");
        user.setAndroidId("and42");
        user.setLocation("MY_NSN");
        // The blank save comes first, so the read below proves the later save is what getUser
        // returns.
        dao.saveUser(new RegistrationForm());
        dao.saveUser(user);

        RegistrationForm read = dao.getUser();
        // userId is an int and must survive the round trip as the number 42.
        assertEquals(42, read.getUserId());
        assertEquals("Ann Lee", read.getName());
        assertEquals("900517105555", read.getNric());
        assertEquals("A1234567", read.getOtherId());
        assertEquals("F", read.getGender());
        assertEquals("1990-05-17 00:00:00", read.getBirthday());
        assertEquals("ann@example.com", read.getEmail());
        assertEquals("1 Jalan Satu", read.getAddress());
        assertEquals("Seremban", read.getCity());
        assertEquals("70000", read.getPostcode());
        assertEquals("Negeri Sembilan", read.getState());
        assertEquals("ann.lee", read.getFacebookName());
        assertEquals("fb42", read.getFacebookId());
        assertEquals("tok42", read.getTokenId());
        assertEquals("0123456789", read.getPhoneNumber());
        assertEquals("2024-01-02 03:04:05", read.getCreatedAt());
        assertEquals("2024-02-03 04:05:06", read.getUpdatedAt());
        assertEquals("Android", read.getPlatform());
        assertEquals("6000123412341234", read.getCardNumber());
        assertEquals("2027-12-31 00:00:00", read.getExpiryDate());
        assertEquals("GOLD", read.getClassCd());
        assertEquals("nfc42", read.getNfcTagId());
        assertEquals("and42", read.getAndroidId());
        assertEquals("MY_NSN", read.getLocation());
        // Closes the shared connection opened by getDatabase.
        DatabaseManager.close();
    }
}
