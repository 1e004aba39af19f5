/*
 * Checks single SDK rules without going through any screen: the user store's current and latest
 * user, RSA signing with the game's key, building a pay record from JSON, e-mail checking and
 * reading the vendor id. Each test starts from the cleared singletons and plain game activity that
 * SdkTestBase sets up.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.entity.PayRecord;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.security.Rsa1;
import com.zenvono.pay.utils.AppUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the jobs: remembered users, signatures, records, e-mail and vendor id. */
public class RulesTest extends SdkTestBase {

    @Test
    public void onlyTheLastSavedUserIsOnlineAndTheLatestPrefillsTheForm() {
        // The DAO singleton was discarded in setUp, so the test expects checkUserDBFile to leave a
        // store with no user, and findOneUser then gives null.
        UserDao dao = UserDao.getInstance(game);
        dao.checkUserDBFile();
        assertNull(dao.findOneUser());
        dao.insertUser(new UserInfo("first", "pw1"));
        dao.insertUser(new UserInfo("second", "pw2"));
        // The later insert is expected to be the only current (online) user.
        assertEquals("second", dao.getCurrentUser().uid);
        dao.userOffline("second");
        assertNull(dao.getCurrentUser());
        // After userOffline, "second" is no longer current but is still what findOneUser returns.
        assertEquals("second", dao.findOneUser().uid);
        // Inserting a uid that is already stored is expected to replace its password and make it
        // current again.
        dao.insertUser(new UserInfo("first", "pw3"));
        assertEquals("pw3", dao.getCurrentUser().password);
    }

    @Test
    public void signatureVerifiesWithTheGamesPublicKeyAndABadKeyGivesNone() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        String content = "sn=ZV1&uid=player&vid=1001";
        // Rsa1.sign takes the PKCS#8 private key as Base64 text; the JDK verifier below checks it
        // over the same UTF-8 bytes with SHA1withRSA, so the two must agree on algorithm, encoding
        // and Base64 form.
        String sign = Rsa1.sign(content, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        Signature verify = Signature.getInstance("SHA1WithRSA");
        verify.initVerify(pair.getPublic());
        verify.update(content.getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(sign, Base64.DEFAULT)));
        // Text that is not a key gives null rather than an exception.
        assertNull(Rsa1.sign(content, "not-a-key"));
    }

    @Test
    public void payRecordNeedsItsFields() throws Exception {
        JSONObject jo = new JSONObject("{\"sn\":\"ZV1\",\"subject\":\"钻石\",\"fee\":\"6.00\",\"status\":\"1\",\"time\":\"t\"}");
        PayRecord record = PayRecord.initWithJson(jo);
        assertEquals("ZV1", record.info.getGenerateOrderId());
        assertEquals("6.00", record.info.getPayAmount());
        assertEquals("1", record.payStatus);
        // Removing sn alone makes initWithJson give null, so sn is required.
        jo.remove("sn");
        assertNull(PayRecord.initWithJson(jo));
    }

    @Test
    public void emailAndVendorIdRules() {
        assertTrue(AppUtil.checkEmail("player.one@mail.example.cn"));
        assertFalse(AppUtil.checkEmail("player@"));
        assertFalse(AppUtil.checkEmail("player mail.example"));
        assertEquals("1001", AppUtil.getVid(game));
    }
}
