/*
 * Obtains a song decryption key through a Diffie-Hellman exchange carried in HTTP headers,
 * decrypts downloaded song files with RC4 into the application cache, and finds or deletes those
 * decoded copies. getDecryptionKey generates a local key pair, sends its Base64 public key in the
 * X-PublicKey request header, reads the server's key from the same response header and returns the
 * Base64 shared secret. getDecryptedSongPath wraps decryptSong in an Observable that works on the
 * io scheduler and delivers on the main thread. Decoded files are named from the song id plus a
 * shared suffix, which the filter, finder and deleter all rely on.
 */
package com.quaravex.mmplaylistapp.helpers;

import android.content.Context;
import android.util.Log;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.helpers.commons.MMBase64;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.utils.IoUtils;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DecryptingHelper {
    /**
     * The filter matches any name containing this text, not only names ending with it.
     */
    public static final String SONG_DECODED_SUFFIX = "-decoded";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes (20 MiB) of free space is required in the cache
     * directory before a song is decoded.
     */
    private static final int MIN_DECODED_SONG_SPACE = 20 * 1024 * 1024;

    // Methods handling the retrieval of the decryption key for a song
    public static String getDecryptionKey(HttpURLConnection connection) {
        // Stays null if key generation, the header exchange or the agreement fails, so callers
        // must handle a null key.
        String result = null;
        KeyPair localKeysForDH = generateLocalKeyPair();
        if (localKeysForDH != null) {
            byte[] localPublicKey = localKeysForDH.getPublic().getEncoded();
            Log.i("TOPS", "getDecryptionKey: local public key = " + printOutByteArrayToHex(localPublicKey));
            // Falls back to an empty string if UTF-8 encoding throws, and the exchange still goes
            // ahead with that value.
            String localPublicKeyBase64 = "";
            try {
                localPublicKeyBase64 = new String(MMBase64.encodeBase64(localPublicKey), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // do nothing in this case - an empty public key will be sent to the server
            }

            // Sets the request header and connects in one step, so the connection must not already
            // be connected when passed in.
            String remotePublicKey = getRemotePublicKey(connection, localPublicKeyBase64);
            if (remotePublicKey != null) {
                KeyAgreement decryptionKey = generateDecryptionKey(localKeysForDH.getPrivate(), remotePublicKey);
                if (decryptionKey != null) {
                    try {
                        // Valid only because generateDecryptionKey has already run the final phase
                        // of the agreement.
                        byte[] secretBytes = decryptionKey.generateSecret();
                        result = new String(MMBase64.encodeBase64(secretBytes), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e("TOPS", "getDecryptionKey: cannot encode secret into base64", e);
                    }
                }
            }
        }

        return result;
    }

    private static KeyPair generateLocalKeyPair() {
        try {
            // Inserted at position 1, the highest priority; when the provider is already
            // installed, insertProviderAt leaves the order unchanged.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);

            BigInteger p;
            BigInteger g;
            final SecureRandom r = new SecureRandom();
            // Fresh 512-bit p and g are generated on every call, and the X.509-encoded public key
            // that is sent carries them.
            p = BigInteger.probablePrime(512, r);
            g = BigInteger.probablePrime(512, r);

            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            // The third argument is the bit length of the private value.
            final DHParameterSpec dhSpec = new DHParameterSpec(p, g, 512);
            keyGen.initialize(dhSpec, new SecureRandom());

            // Generate and return local key-pair for client
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Log.w("TOPS", "generateLocalKeyPair: Algorithm for generating public key not found. Error = " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.w("TOPS", "generateLocalKeyPair: DH parameters are not supported. Error = " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Writes each byte as two uppercase hex digits and a space; for example, {0x0A, -1} gives "0A
     * FF ", because a negative byte is printed as its unsigned value.
     */
    private static String printOutByteArrayToHex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b: array) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    private static String getRemotePublicKey(HttpURLConnection connection, String localPublicKey) {
        String remotePublicKey = null;
        try {
            // Add local public key to the http header
            connection.setRequestProperty("X-PublicKey", localPublicKey);

            connection.connect();
            // getHeaderField returns null when the server sends no such header.
            remotePublicKey = connection.getHeaderField("X-PublicKey");
            if (remotePublicKey == null) {
                Log.w("TOPS", "getRemotePublicKey: Unable to get remote key, because the received remote key is null");
            }
        } catch (IOException e) {
            Log.w("TOPS", "getRemotePublicKey: Unable to open connection while getting remote key. Error = " + e.getMessage(), e);
        } catch (Throwable throwable) {
            // Any other failure, including runtime exceptions, is logged and yields null.
            Log.w("TOPS", throwable.toString(), throwable);
        }
        return remotePublicKey;
    }

    private static KeyAgreement generateDecryptionKey(PrivateKey inKey, String remotePublicKey) {
        try {
            // Convert the incoming publicKey from base64 to byte array
            final byte[] publicKeyBytes = MMBase64.decodeBase64(remotePublicKey.getBytes("UTF-8"));
            final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            final KeyFactory keyFact = KeyFactory.getInstance("DH");
            final PublicKey theirPublicKey = keyFact.generatePublic(x509KeySpec);
            final KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
            keyAgree.init(inKey);
            // Passing true marks this as the last phase, completing the two-party agreement so
            // that generateSecret can be called.
            keyAgree.doPhase(theirPublicKey, true);

            return keyAgree;
        } catch (InvalidKeyException e) {
                Log.w("TOPS", "invalid key, exception = " + e.toString(), e);
        } catch (InvalidKeySpecException e) {
            Log.w("TOPS", "invalid key spec, exception = " + e.toString(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.w("TOPS", "no such algorithm, exception = " + e.toString(), e);
        } catch (UnsupportedEncodingException e) {
            Log.w("TOPS", "unsupported encoding, exception = " + e.toString(), e);
        } catch (Throwable th) {
            Log.w("TOPS", "unknown error = " + th.toString(), th);
        }
        return null;
    }

    public static int getEncryptedContentLength(HttpURLConnection connection) {
        // A missing or non-numeric header makes parseInt throw NumberFormatException, which
        // reaches the caller.
        return Integer.parseInt(connection.getHeaderField("X-EstimatedContentLength"));
    }


    // Helper methods concerned with locating decoded files

    /*
    Find if the file has been decoded in the past and if yes, returns the decoded file path
      */
    public static String findDecodedMyPlaylistSong(Context appContext, IAndroidLogger logger, long songId) {
        try {
            File targetDir = getDecodedSongDir(appContext, logger);

            // A null directory or a null listing throws here, and the catch turns that into a null
            // result.
            for (File file : targetDir.listFiles(decodedSongFilter)) {
                logger.verbose("SongFileHelper checking decoded file = " + file.toString());

                // An empty file with the right name counts as not yet decoded.
                if (file.getName().equals(makeDecodedSongFilename(songId)) && file.length() > 0) {
                    logger.debug("SongFileHelper findDecodedMyPlaylistSong found file = " + file.getPath());
                    return file.getPath();
                }
            }
        } catch (Exception e) {
            logger.warning("SongFileHelper findDecodedMyPlaylistSong problem, exception = " + e.getMessage());
        }
        return null;
    }


    /**
     * Package-private and shared by the finder and the deleter, so both see the same set of
     * decoded files.
     */
    static FilenameFilter decodedSongFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.contains(SONG_DECODED_SUFFIX);
        }
    };

    /*
    Returns a file containing the not encrypted song referred in the SongForMyTracks object, asynchronously.
    If the song is encrypted, it'll be decrypted as well
      */
    public static Observable<String> getDecryptedSongPath(final Context appContext, final IAndroidLogger logger, final SongForMyTracks song) {
        return Observable
                .create(new Observable.OnSubscribe<String>() {

                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            // Songs that are not encrypted pass their stored file name through
                            // unchanged; encrypted ones are decrypted with their Base64 key.
                            String notEncryptedFilePath = song.isSongEncrypted() ?
                                    DecryptingHelper.decryptSong(appContext, logger, song.getSong().getId(), song.getFileName(), song.getDecryptingKeyBase64())
                                    : song.getFileName();

                            subscriber.onNext(notEncryptedFilePath);
                            subscriber.onCompleted();

                        } catch (Exception e) {
                            // Any failure, including a malformed key, reaches the subscriber's
                            // onError instead of being thrown.
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /*
    Decode song, returning path of the not encrypted song
     */
    private static String decryptSong(Context appContext, IAndroidLogger logger, long songId, String inputFilePath, String key) throws Exception {
        return decryptSong(appContext, logger, songId, inputFilePath, convertKeyFromBase64(key));
    }

    private static byte[] convertKeyFromBase64(String key) {
        // Malformed Base64 makes decode throw IllegalArgumentException, which propagates to the
        // caller.
        return android.util.Base64.decode(key, android.util.Base64.DEFAULT);
    }

    public static String decryptSong(Context appContext, IAndroidLogger logger, long songId, String inputFilePath, byte[] key) throws Exception {
        try {
            File targetDir = getDecodedSongDir(appContext, logger);
            // A null directory is treated as too little free space: the user sees a toast and
            // decryption stops.
            if (targetDir == null) {
                UiUtils.showSuperToast(appContext,
                        appContext.getResources().getString(R.string.playlistPlayer_playbackFile_errorDecodeSongNotEnoughSpace),
                        SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                throw new Exception("DecryptingHelper Exception decrypting song, not enough space or some other error");
            }

            if (inputFilePath.contains("file:")) {
                // Removes every "file:" occurrence, so "file:/sdcard/a.mp3" becomes
                // "/sdcard/a.mp3".
                inputFilePath = inputFilePath.replace("file:", "");
            }
            // The whole encrypted file is read into memory and decrypted in a single doFinal call.
            byte[] content = IoUtils.readFile(logger, inputFilePath);
            // RC4 is a stream cipher, so the decrypted array has the same length as the input.
            Cipher c = Cipher.getInstance("RC4");
            SecretKeySpec k = new SecretKeySpec(key, "RC4");
            c.init(Cipher.DECRYPT_MODE, k);
            byte[] decryptedBytes = c.doFinal(content);

            // Uses the same id-based name that findDecodedMyPlaylistSong looks for, so later
            // lookups can reuse this file.
            File decodedSongPath = new File(targetDir, makeDecodedSongFilename(songId));

            // Whatever IoUtils.writeFile returns is passed back as the decoded path.
            return IoUtils.writeFile(decodedSongPath.toString(), decryptedBytes);
        } catch (Exception e) {
            // Every failure, including the space check, is rethrown wrapped with the original as
            // its cause.
            throw new Exception("Exception decrypting song = " + e.toString(), e);
        }
    }


    /*
    Deletes all decoded files of My Playlist songs, returns true if everything is fine
     */
    public static boolean deleteDecodedMyPlaylistSongs(Context appContext, IAndroidLogger logger) {
        try {
            File targetDir = getDecodedSongDir(appContext, logger);
            for (File file : targetDir.listFiles(decodedSongFilter)) {
                logger.verbose("SongFileHelper deleting decoded file = " + file.toString());
                if (!file.delete()) {
                    logger.warning("SongFileHelper problem deleting decoded file");
                    // Stops at the first file that cannot be deleted and leaves the rest in place.
                    return false;
                }
            }
        } catch (Exception e) {
            // An exception is only logged, and the method still returns true.
            logger.warning("SongFileHelper problem deleting decoded files, exception = " + e.getMessage());
        }
        return true;
    }

    private static File getDecodedSongDir(Context appContext, IAndroidLogger logger) {
        // Every caller goes through here, so all decoded files live under the cache path and are
        // subject to the 20 MiB check.
        return IoUtils.checkEnoughFreeSpaceInTargetDir(logger, IoUtils.getApplicationCacheStoragePath(appContext, true), MIN_DECODED_SONG_SPACE);
    }

    private static String makeDecodedSongFilename(long songId) {
        // Appends the suffix to the name MyTracksManager builds for the song id, so the result
        // always passes decodedSongFilter.
        return MyTracksManager.makeSongFilename(songId) + SONG_DECODED_SUFFIX;
    }
}
