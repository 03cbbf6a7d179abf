package obbemex.lansarix.bluetooth.mykadreader;

import java.io.File;

public class CConstant {
  public static  final String API_USERNAME = "API_USERNAME_PLACEHOLDER";
  public static  final String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";

  public static final Integer SERVER_TIMEOUT = 30 * 1000;

  public static  final String DB_FILE_NAME = "cardvendor_bcr";
  // the setting mykad.server points the app at another server (stubs/ has one for this machine)
  public static  final String SERVER_ADDRESS = System.getProperty("mykad.server", "http://bcr.example");

  public static  final String STORAGE_FOLDER = CStorageUtil.getStoragePath() + File.separator + "cardvendor" + File.separator;
  public static  final String DB_FILE = STORAGE_FOLDER + DB_FILE_NAME + ".db";


}
