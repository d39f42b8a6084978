// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: the secure vCNC's server side. It answers the SCRAM-SHA-256-style login
// (#E0: salt, iterations, nonce; #E1: checks the ClientProof, returns the SSH user, SSH port,
// forward port and ServerSignature) for the users of the model, and runs an SSH server (sshd-core)
// that accepts each logged-in user with the SSH password derived from that login and lets it
// forward (direct-tcpip) to the stand-in's inner frame port only.
package controllerstandin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

final class SecureLogin
{
    static final int ITERATIONS = 4096;
    private static final String ANONYMOUS = "anonymous";

    /** One login in progress on one connection. */
    static final class Exchange
    {
        String user, password, firstRequest, firstReply, nonce;
        byte[] salt;
    }

    private final Model model;
    private final int innerPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> salts = new ConcurrentHashMap<>();
    /** "user\npassword" of each SSH login the SCRAM exchange has granted. */
    private final Set<String> sshLogins = ConcurrentHashMap.newKeySet();
    private final SshServer sshd;

    SecureLogin(Model model, int innerPort) throws IOException
    {
        this.model = model;
        this.innerPort = innerPort;
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> sshLogins.contains(user + "\n" + password));
        sshd.setForwardingFilter(new ForwardingFilter()
        {
            @Override
            public boolean canForwardAgent(Session session, String requestType)
            {
                return false;
            }

            @Override
            public boolean canForwardX11(Session session, String requestType)
            {
                return false;
            }

            @Override
            public boolean canListen(SshdSocketAddress address, Session session)
            {
                return false;
            }

            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session)
            {
                return type == Type.Direct && address.getPort() == innerPort
                    && (address.getHostName().equals("127.0.0.1") || address.getHostName().equals("localhost"));
            }
        });
        sshd.start();
    }

    int sshPort()
    {
        return sshd.getPort();
    }

    void close() throws IOException
    {
        sshd.stop(true);
    }

    /** #E0 data Y,U="b64 user",N="b64 client nonce"; reply Y=[1],s="b64 salt",i=n,N="full nonce". */
    TextComms.Result first(String data, Exchange ex)
    {
        String user = quoted(data, "U");
        String clientNonce = quoted(data, "N");
        if (user == null || clientNonce == null)
            return new TextComms.Result("ILLEGAL_REQUEST", true);
        user = new String(Base64.getDecoder().decode(user), StandardCharsets.UTF_8);
        if (model.security == 4 && model.users.isEmpty())
            return new TextComms.Result("NO_USERS", true);
        String password = model.security == 2 && user.equals(ANONYMOUS) ? ANONYMOUS : model.users.get(user);
        if (password == null)
            return new TextComms.Result("NOT_AUTHORISED", true);
        byte[] serverNonce = new byte[18];
        random.nextBytes(serverNonce);
        ex.user = user;
        ex.password = password;
        ex.salt = salts.computeIfAbsent(user, u -> {
            byte[] s = new byte[16];
            random.nextBytes(s);
            return s;
        });
        ex.nonce = clientNonce + Base64.getEncoder().encodeToString(serverNonce);
        ex.firstRequest = data;
        ex.firstReply = "Y=[1],s=\"" + Base64.getEncoder().encodeToString(ex.salt) + "\",i=" + ITERATIONS + ",N=\"" + ex.nonce + '"';
        return new TextComms.Result(ex.firstReply, false);
    }

    /** #E1 data Y=1,N="full nonce",C="b64 ClientProof"; reply Y=1,U=..,P=..,F=..,S="ServerSignature". */
    TextComms.Result second(String data, Exchange ex) throws GeneralSecurityException
    {
        int c = data.indexOf(",C=\"");
        String proof = quoted(data, "C");
        if (ex.nonce == null || c < 0 || proof == null)
            return new TextComms.Result("ILLEGAL_REQUEST", true);
        String withoutProof = data.substring(0, c);
        String auth = ex.firstRequest + ',' + ex.firstReply + ',' + withoutProof;
        PBEKeySpec spec = new PBEKeySpec(ex.password.toCharArray(), ex.salt, ITERATIONS, 256);
        byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        byte[] clientKey = hmac(salted, "Client Key");
        byte[] signature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey), auth);
        byte[] expected = new byte[clientKey.length];
        for (int i = 0; i < expected.length; i++)
            expected[i] = (byte) (clientKey[i] ^ signature[i]);
        boolean ok = ex.nonce.equals(quoted(data, "N")) && MessageDigest.isEqual(expected, Base64.getDecoder().decode(proof));
        ex.nonce = null;
        if (!ok)
            return new TextComms.Result("NOT_AUTHORISED", true);
        String sshPassword = Base64.getEncoder().encodeToString(hmac(hmac(clientKey, "SSH Key"), auth));
        sshLogins.add(ex.user + "\n" + sshPassword);
        String reply = "Y=1,U=\"" + ex.user + "\",P=" + sshPort() + ",F=" + innerPort;
        String serverSignature = Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), auth + ',' + reply));
        return new TextComms.Result(reply + ",S=\"" + serverSignature + '"', false);
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quoted(String data, String key)
    {
        Matcher m = Pattern.compile("(?:^|,)" + key + "=\"([^\"]*)\"").matcher(data);
        return m.find() ? m.group(1) : null;
    }
}
