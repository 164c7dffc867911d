/* Page side of the app's JS bridge: qjxCall(method, args, callback) navigates to
   QJXJSScheme://<method>?p0=..&p1=..&dataId=.. (values URL-encoded, in order, the data id last);
   the app answers through setBackQjxNativeData(dataId, data) with data as a string. */
var qjxCallbacks = {}, qjxSeq = 0;

function qjxCall(method, args, callback) {
  var dataId = 'd' + Date.now() + '_' + (++qjxSeq), q = [];
  (args || []).forEach(function (a, i) { q.push('p' + i + '=' + encodeURIComponent(a == null ? '' : a)); });
  q.push('dataId=' + dataId);
  if (callback) qjxCallbacks[dataId] = callback;
  location.href = 'QJXJSScheme://' + method + '?' + q.join('&');
  return dataId;
}

function setBackQjxNativeData(dataId, data) {
  var cb = qjxCallbacks[dataId];
  delete qjxCallbacks[dataId];
  if (cb) cb(data);
}

function qjxEsc(s) {
  return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}
