package app.update;

/**
 * Settings that can also be written.
 */
public interface SettingsWriter extends SettingsBase {
    <ValueT> void putOption(SettingKey<ValueT> key, SettingScope scope, ValueT value);
    <ValueT> void putValue(SettingKey<ValueT> key, ValueT value);
}
