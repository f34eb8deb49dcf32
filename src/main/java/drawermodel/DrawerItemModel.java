package drawermodel;

import app.bindable.BindModel;

/**
 * A model that a DrawerListitemView binds.
 */
public interface DrawerItemModel extends BindModel {
}
