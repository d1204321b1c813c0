/*
 * The pages' popup windows. The decorators' links call these with a fragment's path from the
 * application's root ("fragments/popup_itlists.jsp"), its query string and the window's name;
 * bgContextPath (set by the page's head, fragments/popup_include.jsp) is the application's path.
 */
function popUrl(url, params) {
	return (window.bgContextPath || '') + '/' + url + (params ? '?' + params : '');
}

function popOpen(url, params, name, width, height, centered) {
	var features = 'width=' + width + ',height=' + height + ',resizable=yes,scrollbars=yes';
	if (centered) {
		features += ',left=' + Math.max(0, Math.round((screen.width - width) / 2))
			+ ',top=' + Math.max(0, Math.round((screen.height - height) / 2));
	}
	var w = window.open(popUrl(url, params), (name || '').replace(/\W/g, '_'), features);
	if (w) w.focus();
	return false;
}

/* popWindow(url, params, name, title): a popup at the browser's place */
function popWindow(url, params, name, title) {
	return popOpen(url, params, name, 600, 400, false);
}

/* popWindowCntrd(url, params, name): a popup in the middle of the screen */
function popWindowCntrd(url, params, name) {
	return popOpen(url, params, name, 600, 400, true);
}

/* popWindowCntrdWide(url, params, name): a wide popup in the middle of the screen */
function popWindowCntrdWide(url, params, name) {
	return popOpen(url, params, name, 900, 500, true);
}

/* popupCntrd3(width, height, url, values, name, title): a centred popup given an object's values as its parameters */
function popupCntrd3(width, height, url, values, name, title) {
	var q = [];
	for (var k in values) {
		if (Object.prototype.hasOwnProperty.call(values, k)) q.push(encodeURIComponent(k) + '=' + encodeURIComponent(values[k]));
	}
	return popOpen(url, q.join('&'), name, width, height, true);
}
