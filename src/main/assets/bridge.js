// The page side of the bridge, the document-start script of the till's origin.
// Caisse.call(op, fields) posts {id, op, ...fields} to CaisseNative and returns a Promise settled
// with the result of the reply that carries that id.
(function () {
  'use strict';
  var native = window.CaisseNative;
  if (!native || window.Caisse) return;
  var pending = {};
  var counter = 0;
  native.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (error) { return; }
    var settle = reply && pending[reply.id];
    if (!settle) return;
    delete pending[reply.id];
    settle(reply.result);
  });
  window.Caisse = Object.freeze({
    call: function (op, fields) {
      var id = 'c' + Date.now().toString(36) + '-' + (++counter).toString(36);
      var message = Object.assign({}, fields, { id: id, op: op });
      return new Promise(function (resolve) {
        pending[id] = resolve;
        native.postMessage(JSON.stringify(message));
      });
    }
  });
})();
