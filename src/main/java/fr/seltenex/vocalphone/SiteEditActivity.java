/*
 * Lets the user create or edit a stored connection site, either through a form or by scanning a QR
 * code that carries an Exchange configuration. onCreate fills the form from a Site passed in the
 * ITEM extra, or records the FIRST flag instead. The spinner position maps to one of four site
 * types, and position 3 shows the Exchange-only fields. addOrModifySite checks the required
 * fields, saves the Site through SiteDao and finishes. onActivityResult turns a scanned payload
 * into a new hidden Exchange site, using decodeAES for the password; on both paths a FIRST launch
 * opens MainActivity before finishing.
 */
package fr.seltenex.vocalphone;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.models.Site;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SiteEditActivity extends MyAppCompatActivity {

    /**
     * Extra key for a Site to edit; without it, saving creates a new site.
     */
    public static final String ITEM = "ITEM";
    /**
     * Extra key for the first-launch flag; when set, the action bar is not set up, and a
     * successful save or scan continues to MainActivity.
     */
    public static final String FIRST = "FIRST";

    private Site site = null;
    private boolean first = false;

    private EditText nom;
    private EditText adresse;
    private EditText domaine;
    private EditText email;
    private EditText loginAuthor;

    private EditText utilisateur;
    private EditText mdp;
    private Spinner sitetypes;

    /**
     * Request code given to the scanner and matched in onActivityResult. EXTRA_FLASH only needs to
     * be present in the extras to start a scan from onCreate; its value is never read.
     */
    public static final int REQUEST_FLASH = 6;
    public static final String EXTRA_FLASH = "REQUEST_FLASH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_edit);
        nom = (EditText) findViewById(R.id.nom);
        adresse = (EditText) findViewById(R.id.adresse);
        domaine = (EditText) findViewById(R.id.domaine);
        email = (EditText) findViewById(R.id.email);

        utilisateur = (EditText) findViewById(R.id.utilisateur);
        mdp = (EditText) findViewById(R.id.mdp);
        loginAuthor = (EditText) findViewById(R.id.login_author);

        sitetypes = (Spinner) findViewById(R.id.site_types);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(ITEM)) {
                site = (Site) extras.getSerializable(ITEM);
                // ITEM and FIRST are exclusive here: FIRST is read only when ITEM is absent, so
                // editing an existing site never takes the first-launch path.
                setTitle(site.getName());
                nom.setText(site.getName());
                adresse.setText(site.getAddress());

                utilisateur.setText(site.getLogin());
                mdp.setText(site.getPassword());

                // Spinner positions 0 to 3 must match the order used in addOrModifySite; a type
                // that matches none of them leaves the spinner's default selection. The Exchange
                // fields are shown directly here because the selection listener is attached only
                // further down.
                if (site.getType().equals(Site.TYPE_FTP)) {
                    sitetypes.setSelection(0);
                } else if (site.getType().equals(Site.TYPE_WS_V7)) {
                    sitetypes.setSelection(1);
                } else if (site.getType().equals(Site.TYPE_WS_V8)) {
                    sitetypes.setSelection(2);
                } else if (site.getType().equals(Site.TYPE_EXCHANGE)) {
                    sitetypes.setSelection(3);
                    domaine.setVisibility(View.VISIBLE);
                    email.setVisibility(View.VISIBLE);
                    loginAuthor.setVisibility(View.VISIBLE);

                    domaine.setText(site.getDomain());
                    email.setText(site.getEmail());
                    loginAuthor.setText(site.getLoginAuthor());
                }
            } else if (extras.containsKey(FIRST)) {
                first = extras.getBoolean(FIRST);
            }
        } else {
            // The title is set only when there are no extras at all; a bundle holding only FIRST
            // leaves the default title.
            setTitle(getString(R.string.nouveau_site));
        }

        // Shows or hides the three Exchange fields on each selection; position 3 must stay the
        // Exchange entry.
        sitetypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Exchange sites need the extra domain, e-mail and author fields
                if(position == 3) {
                    domaine.setVisibility(View.VISIBLE);
                    email.setVisibility(View.VISIBLE);
                    loginAuthor.setVisibility(View.VISIBLE);
                } else {
                    domaine.setVisibility(View.GONE);
                    email.setVisibility(View.GONE);
                    loginAuthor.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (!first)
            setupActionBar();

        if (extras != null && extras.containsKey(EXTRA_FLASH)) {
            startFlashCode();
        }
    }

    /**
     * Starts a scan limited to QR codes with orientation unlocked; the result returns to
     * onActivityResult under REQUEST_FLASH.
     */
    private void startFlashCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt("Scan Flashcode");
        integrator.setOrientationLocked(false);
        integrator.setRequestCode(REQUEST_FLASH);
        integrator.initiateScan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_flash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_flash) {
            startFlashCode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler taking the clicked View. Fields are checked in the order name, address, user,
     * password, and only the first empty one is reported. Domain, e-mail and author are never
     * required, even for Exchange.
     */
    public void addOrModifySite(View view) {

        String nomTxt = nom.getEditableText().toString();
        String adresseTxt = adresse.getEditableText().toString();
        String domaineTxt = domaine.getEditableText().toString();
        String emailTxt = email.getEditableText().toString();

        String utilisateurTxt = utilisateur.getEditableText().toString();
        String mdpTxt = mdp.getEditableText().toString();

        if (nomTxt.isEmpty()) {
            Toast.makeText(this, R.string.nom_warn, Toast.LENGTH_LONG).show();
        } else if (adresseTxt.isEmpty()) {
            Toast.makeText(this, R.string.adresse_warn, Toast.LENGTH_LONG).show();
        } else if (utilisateurTxt.isEmpty()) {
            Toast.makeText(this, R.string.utilisateur_warn, Toast.LENGTH_LONG).show();
        } else if (mdpTxt.isEmpty()) {
            Toast.makeText(this, R.string.mdp_warn, Toast.LENGTH_LONG).show();
        } else {
            MySqliteHelper sqLiteHelper;
            boolean isNewSite = false;
            if (site == null) {
                site = new Site();
                isNewSite = true;
            }
            // One trailing slash is removed, so "host/app/" becomes "host/app", while "host//"
            // becomes "host/".
            if (adresseTxt.endsWith("/"))
                adresseTxt = adresseTxt.substring(0, adresseTxt.length() - 1);
            site.setName(nomTxt);
            site.setLogin(utilisateurTxt);
            site.setPassword(mdpTxt);
            site.setAddress(adresseTxt);
            site.setShouldPurposeMail(false);
            // Uses the same position mapping as onCreate. Exchange-only values are written only at
            // position 3, so an edited site moved to another type keeps its stored domain, e-mail
            // and author.
            int sitePosition = sitetypes.getSelectedItemPosition();
            if(sitePosition == 0) {
                site.setType(Site.TYPE_FTP);
            } else if(sitePosition == 1) {
                site.setType(Site.TYPE_WS_V7);
            } else if(sitePosition == 2) {
                site.setType(Site.TYPE_WS_V8);
            } else if(sitePosition == 3) {
                site.setType(Site.TYPE_EXCHANGE);
                site.setDomain(domaineTxt);
                site.setEmail(emailTxt);
                site.setLoginAuthor(loginAuthor.getEditableText().toString());
            }
            sqLiteHelper = new MySqliteHelper(getApplicationContext());
            SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
            SiteDao siteDao = new SiteDao(database);
            // A new site is marked selected only when the table was empty before the insert, so
            // the first site ever saved becomes the selected one.
            if (isNewSite)
                site.setSelected(siteDao.getAll().isEmpty());
            if (isNewSite)
                siteDao.insert(site);
            else
                siteDao.update(site);
            sqLiteHelper.close();
            // RESULT_OK is set only on a successful save; leaving without saving keeps the default
            // result.
            setResult(Activity.RESULT_OK);
            if (first) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("site", true);
                startActivity(intent);
            }
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only scanner results are handled here; every other request code goes to the superclass.
        if (requestCode == REQUEST_FLASH) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);
            // A cancelled scan has null contents and returns without changing anything.
            if (result.getContents() != null) {
                String param = result.getContents();
                byte[] data = Base64.decode(param, Base64.DEFAULT);
                try {
                    String text = new String(data, "UTF-8");
                    // After Base64 and UTF-8 decoding, the payload is
                    // marker|address|domain|email|login|encryptedPassword|loginAuthor. At least
                    // seven fields and the exact marker are required, and extra fields are
                    // ignored. split drops trailing empty strings, so "M|a|d|e|l|p|" gives six
                    // fields and is rejected.
                    String[] objcts = text.split("\\|");
                    if(objcts.length < 7 || !objcts[0].equals("VSMOBCONFEWS")) {
                        Toast.makeText(this, getString(R.string.invalid_qr), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // null covers every decryption failure caught in decodeAES, and the scan is
                    // rejected with the same message as a malformed payload.
                    String password = decodeAES(objcts[5]);
                    if(password == null) {
                        Toast.makeText(this, getString(R.string.invalid_qr), Toast.LENGTH_LONG).show();
                        return;
                    }

                    MySqliteHelper sqLiteHelper = MySqliteHelper.getInstance();
                    SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
                    SiteDao siteDao = new SiteDao(database);
                    // A scan always inserts a new site, never updating an existing one; it is
                    // named Exchange and hidden, and it is selected only if no site existed
                    // before.
                    Site exchangeSite = new Site();
                    exchangeSite.setName("Exchange");
                    exchangeSite.setType(Site.TYPE_EXCHANGE);

                    exchangeSite.setAddress(objcts[1]);
                    exchangeSite.setDomain(objcts[2]);
                    exchangeSite.setEmail(objcts[3]);
                    exchangeSite.setLogin(objcts[4]);
                    exchangeSite.setPassword(password);
                    exchangeSite.setLoginAuthor(objcts[6]);
                    exchangeSite.setHidden(true);

                    exchangeSite.setSelected(siteDao.getAll().isEmpty());
                    siteDao.insert(exchangeSite);
                    sqLiteHelper.close();
                    if (first) {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.putExtra("site", true);
                        startActivity(mainIntent);
                    }
                    finish();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.invalid_qr), Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns the decrypted text, or null on any of the caught failures. Key and IV both come from
     * PBKDF2 with HMAC-SHA1 over a fixed passphrase and salt, with 1000 iterations and 384 output
     * bits, which gives AES-256 in CBC mode with PKCS5 padding.
     */
    private String decodeAES(String encrypted) {
        try{
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec("PASSPHRASE_PLACEHOLDER".toCharArray(), new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 1000, 384);

            // The derived 48 bytes hold the AES key (32) followed by the IV (16)
            Key securekey = factory.generateSecret(spec);
            byte[] key = new byte[32];
            byte[] iv = new byte[16];
            System.arraycopy(securekey.getEncoded(), 0, key, 0, 32);
            System.arraycopy(securekey.getEncoded(), 32, iv, 0, 16);

            SecretKey secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            // The ciphertext arrives Base64-encoded; if the decoded length is not a multiple of
            // the 16-byte block, doFinal throws IllegalBlockSizeException and the method returns
            // null.
            byte[] cipherText = cipher.doFinal(Base64.decode(encrypted, Base64.NO_PADDING));
            // The plaintext is read as UTF-16LE, two bytes per character here: bytes 61 00 62 00
            // decode to "ab".
            return new String(cipherText, "UTF-16LE");
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
