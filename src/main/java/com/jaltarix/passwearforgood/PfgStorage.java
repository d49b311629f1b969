/*
 * Persists the provisioning stage by name in the "pfg_storage" properties store through the enum's
 * single instance. Reading returns the stage stored last, or LICENCE_HANDHOLD when none has been
 * stored.
 */
package com.jaltarix.passwearforgood;

import android.content.Context;

import com.jaltarix.passwear.common.PropertiesStorage;

public enum PfgStorage {
    SINGLETON;

    public static final String STORAGE = "pfg_storage";

    public enum Key{
      PROV_STAGE
    };

    private PropertiesStorage propertiesHelper = new PropertiesStorage(STORAGE);

    public static PfgStorage getInstance(){
        return PfgStorage.SINGLETON;
    }

    public void setProvisioningStage(Context context, ProvisioningActivity.Stage stage){
        propertiesHelper.updateProperty(context, Key.PROV_STAGE.name(), stage.name());
    }

    public ProvisioningActivity.Stage getProvisioningStage(Context context){
        String stage = propertiesHelper.getProperty(context, Key.PROV_STAGE.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no Stage
        // constant.
        return stage != null ? ProvisioningActivity.Stage.valueOf(stage) : ProvisioningActivity.Stage.LICENCE_HANDHOLD;
    }

}
