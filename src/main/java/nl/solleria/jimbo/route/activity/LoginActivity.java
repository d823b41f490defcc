/*
 * Login screen with no behaviour beyond what BaseActivity provides.
 */
package nl.solleria.jimbo.route.activity;

import nl.solleria.jimbo.activity.BaseActivity;

public class LoginActivity extends BaseActivity {

    public LoginActivity() {

    }
}
