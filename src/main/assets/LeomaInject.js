(function () {
    /*
     * Page side of the Leoma bridge. The app runs this on every history update of the page, so a
     * second run keeps the object already there (and the callbacks still waiting for an answer).
     *
     * Leoma.invoke(handler, data)           synchronous call; returns the reply
     *                                       {status: {code}, data} or null
     * Leoma.call(handler, data, callback)   with a callback: asynchronous call, the callback gets
     *                                       the reply later and call returns the callback id;
     *                                       without one: the same as invoke
     * Leoma.CallBack(id, reply)             used by the app to answer an asynchronous call
     * Leoma.Rights                          {Key: true|false} from the app's handler registry
     * Status codes: 0 Success, 99 Illegal, 100 Cancel, 101 Fail, 102 Deny, 103 Error,
     * 104 Inaccuracy, 105 ErrorTip.
     */
    var SYNC = 1;
    var ASYNC = 2;
    var previous = window.Leoma;

    function parse(reply) {
        if (reply === undefined || reply === null) {
            return null;
        }
        if (typeof reply !== 'string') {
            return reply;
        }
        try {
            return JSON.parse(reply);
        } catch (e) {
            return reply;
        }
    }

    function send(handler, data, interAction, callBack) {
        var core = window.LeomaCore;
        if (!core || typeof core.Invoke !== 'function') {
            return null;
        }
        var request = {
            handler: handler,
            data: data === undefined ? null : data,
            interAction: interAction
        };
        if (callBack !== undefined) {
            request.callBack = callBack;
        }
        return core.Invoke(JSON.stringify(request));
    }

    var Leoma = {
        /*$1*/
        Rights: {/*$2*/},
        callbacks: {},
        sequence: 0,

        invoke: function (handler, data) {
            return parse(send(handler, data, SYNC));
        },

        call: function (handler, data, callback) {
            if (typeof callback !== 'function') {
                return Leoma.invoke(handler, data);
            }
            Leoma.sequence += 1;
            var id = 'leoma_' + Leoma.sequence + '_' + new Date().getTime();
            Leoma.callbacks[id] = callback;
            send(handler, data, ASYNC, id);
            return id;
        },

        CallBack: function (id, reply) {
            var callback = Leoma.callbacks[id];
            if (typeof callback !== 'function') {
                return false;
            }
            delete Leoma.callbacks[id];
            callback(parse(reply));
            return true;
        },

        hasRight: function (key) {
            return Leoma.Rights[key] === true;
        }
    };

    if (previous && typeof previous === 'object') {
        if (previous.callbacks) {
            Leoma.callbacks = previous.callbacks;
        }
        if (previous.sequence) {
            Leoma.sequence = previous.sequence;
        }
        for (var key in previous) {
            if (Object.prototype.hasOwnProperty.call(previous, key) && !(key in Leoma)) {
                Leoma[key] = previous[key];
            }
        }
    }
    window.Leoma = Leoma;
})();
