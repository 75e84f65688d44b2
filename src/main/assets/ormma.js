// ormma.js (bundled): the ormma object that ORMMA banner pages call; the native side is
// reached through window.ormmaview (ormma_bridge.js).
(function () {
  var listeners = {};
  window.ormma = {
    getVersion: function () { return "1.7"; },
    getState: function () { return "default"; },
    addEventListener: function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); },
    removeEventListener: function (event, fn) {
      var list = listeners[event] || [];
      if (list.indexOf(fn) >= 0) list.splice(list.indexOf(fn), 1);
    },
    fireEvent: function (event) {
      var args = Array.prototype.slice.call(arguments, 1);
      (listeners[event] || []).forEach(function (fn) { fn.apply(null, args); });
    },
    open: function (url) { window.ormmaview.open(url); },
    close: function () { window.ormmaview.close(); }
  };
})();
