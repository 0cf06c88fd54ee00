package dao;

import java.util.Collections;
import java.util.List;

public final class ConfigDaoImpl implements ConfigDao {
  /** The type converters this DAO needs: none. */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
