package fr.seltenex.vocalphone.helper;

import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.dao.ContextDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.ParametreDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.dao.WorktypeDao;
import fr.seltenex.vocalphone.exceptions.ImportCatalogueHelperException;
import fr.seltenex.vocalphone.models.Context;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;
import fr.seltenex.vocalphone.services.entity.Catalogue;
import fr.seltenex.vocalphone.services.entity.LoginUserInfo;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Parses the catalogue XML returned by the server and replaces the local users, contexts,
 * worktypes and parameters with its content.
 */
public final class ImportCatalogueHelper {

    public static final String XML_ERROR = "importCatalogueHelper.parser.configuration.error";

    /**
     * @param response reponse du serveur au format xml
     * @throws ImportCatalogueHelperException
     */
    public static void importCatalogue(String response) throws ImportCatalogueHelperException {

        // Any parse failure is logged and rethrown as ImportCatalogueHelperException carrying the
        // XML_ERROR key, so callers only handle that one exception type.
        Serializer serializer = new Persister();

        Catalogue catalogue;
        // Cleaning has to come before parsing, because a leading byte order mark or the text
        // "u003c"/"u003e" in place of angle brackets makes the parser reject the document.
        String xml = cleanUnicodeFromXml(response);
        try {
            catalogue = serializer.read(Catalogue.class, xml);
        } catch (Exception e) {
            LogHelper.exception(e);
            throw new ImportCatalogueHelperException(XML_ERROR);
        }

        // The database is touched only after a successful parse, so a response that cannot be
        // parsed leaves the stored catalogue unchanged.
        enregistreCatalogue(catalogue);
    }

    static void enregistreCatalogue(Catalogue catalogue) throws ImportCatalogueHelperException {
        //On ouvre la base de données
        MySqliteHelper mySqliteHelper = new MySqliteHelper(MyApplication.getAppContext());
        SQLiteDatabase db = mySqliteHelper.getWritableDatabase();
        UserDao userDao = new UserDao(db);
        ContextDao contextDao = new ContextDao(db);
        WorktypeDao worktypesDao = new WorktypeDao(db);
        ParametreDao parametrDao = new ParametreDao(db);

        // The four tables are cleared only when the catalogue carries a user list. Without one,
        // the worktypes below are added to the existing rows instead of replacing them.
        if (catalogue.getLoginUserInfos() != null) {
            //Suppression et insertion des utilisateurs dans la base
            userDao.deleteAll();
            //Suppression des contextes dans la base
            contextDao.deleteAll();
            //Suppression des worktypes dans la base
            worktypesDao.deleteAll();
            //Suppression des paramètres dans la base
            parametrDao.deleteAll();

            for (LoginUserInfo loginUserInfo : catalogue.getLoginUserInfos()) {
                User user = new User();
                user.setRole(loginUserInfo.getRole());
                user.setLoginName(loginUserInfo.getLoginName());
                user.setEmail(loginUserInfo.getEmail());
                user.setGroupe(loginUserInfo.getGroupe());
                userDao.insert(user);
                // The new user's id is taken as the highest id in the table. This holds only while
                // nothing else inserts a user between these two calls, and the contexts below
                // depend on it.
                user.setId(userDao.getHighestID());

                //Si l'utilisateur est une secrétaire, on crée et on ajoute autant de dictateur que dans la liste
                if (loginUserInfo.getRole() != null && "Secretaire".equals(loginUserInfo.getRole())) {
                    // For a secretary, each ";"-separated group name becomes an extra user row
                    // with the same role and an empty email. For example, "dr1;dr2" adds two rows,
                    // and those rows get no contexts.
                    if (loginUserInfo.getGroupe() != null && !"".equals(loginUserInfo.getGroupe())) {
                        String[] groupes = loginUserInfo.getGroupe().split(";");
                        for (String groupe : groupes) {
                            User userGroupe = new User();
                            userGroupe.setLoginName(groupe);
                            userGroupe.setDisplayName(groupe);
                            userGroupe.setRole(loginUserInfo.getRole());
                            userGroupe.setEmail("");
                            userGroupe.setGroupe(groupe);
                            userDao.insert(userGroupe);
                        }
                    }
                }

                //Ajout des contextes dans la base si il y en a
                if (loginUserInfo.getContext() != null && !"".equals(loginUserInfo.getContext())) {
                    // Contexts are attached to the user created above, never to the group rows.
                    // For example, "a;b" inserts two context rows with that user's id.
                    String[] contextes = loginUserInfo.getContext().split(";");
                    Context contextUser;
                    for (String contexte : contextes) {
                        contextUser = new Context();
                        contextUser.setContext(contexte);
                        contextUser.setId_user(user.getId());
                        contextDao.insert(contextUser);
                    }
                }

            }
        }
        //Insertion dans la base des résultats de Catalog/worktypes
        if (catalogue.getWorktype() != null) {
            Worktype typeDictee;
            String[] splitWork;
            for (String worktype : catalogue.getWorktype()) {
                // Each entry reads "name;type;secretary", and fields that are missing stay unset.
                // String.split drops trailing empty parts, so "Letter;;" sets only the name.
                splitWork = worktype.split(";");
                typeDictee = new Worktype();
                if (splitWork.length >= 1) {
                    typeDictee.setName(splitWork[0]);
                }
                if (splitWork.length >= 2) {
                    typeDictee.setType(splitWork[1]);
                }
                if (splitWork.length >= 3) {
                    typeDictee.setSecretary(splitWork[2]);
                }
                worktypesDao.insert(typeDictee);
            }
        }
        //Insertion dans la base des résultats de Catalog/worktypes
        if (catalogue.getWorktypes() != null) {
            // These are already typed objects and are inserted as they are. Both worktype lists
            // add rows to the same table.
            for (Worktype worktype : catalogue.getWorktypes()) {
                worktypesDao.insert(worktype);
            }
        }
        //fermeture de la base
        mySqliteHelper.close();
        // Runs after the database is closed, so the shared preferences are written only once every
        // insert above has completed.
        MyApplication.insertCatalogDataIntoSharedPreferences(catalogue);
    }

    /**
     * la fonction va d'abord remplacer la chaine qu'on ne souhaite pas par une
     * autre avant de parser définitivement le xml.
     *
     * @param xml
     * @return
     */
    public static String cleanUnicodeFromXml(String xml) {
        // Every occurrence is replaced, including any inside text values, not only those standing
        // in for markup.
        xml = xml.replace("\uFEFF", "");
        xml = xml.replace("u003c", "<");
        xml = xml.replace("u003e", ">");
        return xml;
    }
}
