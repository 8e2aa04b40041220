/*
 * Checks a stored user with the server. init reads the saved user and, if it is defined, posts an
 * auth request carrying application, locale and user details, with this object as the listener and
 * no retries. A reply replaces the user, which is saved only when it reports being logged in. An
 * error removes the stored user.
 */
package com.bratero.shop.manager;

import android.content.Context;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZUser;
import com.google.gson.Gson;

public class FZUserInitializer implements FZWebServiceListener {

	private FZUser user;
	private Context _context;

	public FZUserInitializer(Context context) {
		super();
		_context = context;

	}

	public void init() {

		user = FZUser.getUser(_context);
		if (user.isDefined()) {
			String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_AUTH, _context);
			new FZWebServicePost(_context, url).setListener(this)
					.addApplicationInfo(new FZApplicationInfo(_context)).addLocalInfo(new FZLocaleInfo())
					.addUserInfo(user).allowRetries(false).execute();

		}
	}

	@Override
	public void onReceive(String jsonReponse) {
		Gson gson = new Gson();
		user = gson.fromJson(jsonReponse, FZUser.class);
		if (user == null)
			user = new FZUser(null);
		if (user.logged()) {
			user.storeUser(_context);
		}
	}

	@Override
	public void onReceiveUI(String jsonReponse) {
	}

	@Override
	public void onError(FZException e) {
		// Uses the user read by init, so init must run before any reply arrives.
		user.destroy(_context);
	}
}
