/*
 * Runs a JavaScript collection program inside a generated HTML page and returns the string that
 * page reports back. The constructor builds the script once, with its compression option turned
 * off, and then creates one JavaScriptFuture over a stub page whose result is never read.
 * getPayload puts the real script into the page template and tries a first future with a short
 * validation window. It falls back to a second future, then to a zero-budget recheck of the first,
 * and finally waits on whichever one was chosen. Every step measures time from one System.nanoTime
 * start against one millisecond timeout, using checkTime, clamp and remainingMillis. The page
 * reports back by calling window.TelraNix start, then resolve with the input's value or reject
 * with an error message.
 */
package com.telranix.android;

import android.content.Context;
import android.os.Build;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Synchronous JavaScript data collection (JSC) for Android webview only.
 */
class JavascriptHandler
{
   /**
    * Guard used between the steps of getPayload. A remaining budget of zero or less ends the call
    * with a TimeoutException, so a caller passing timeout 0 fails at once, before any page is
    * built.
    */
   private static void checkTime(long remainingTime) throws TimeoutException
   {
      // The test is inclusive of zero, so an exactly spent budget counts as exceeded rather than
      // allowing one more step with no time.
      if (remainingTime <= 0)
      {
         // The message is fixed, so the caller cannot tell from it which step ran out of time; the
         // stack trace from this helper is the only hint.
         throw new TimeoutException("Time limit exceeded");
      }
   }

   /**
    * Limits a wait to the remaining budget and floors it at zero. The upper limit applies only
    * when maxTime is positive, so a zero or negative maxTime leaves time as it was. Traces:
    * clamp(200, 150) gives 150; clamp(1500, 5000) gives 1500; clamp(-5, 100) gives 0; clamp(200,
    * 0) gives 200.
    */
   private static long clamp(long time, long maxTime)
   {
      // Both conditions must hold: maxTime must be positive and smaller than time. When maxTime is
      // larger, time already fits and stays unchanged.
      if (0 < maxTime && maxTime < time)
      {
         time = maxTime;
      }
      // The floor runs after the cap, so a negative time stays non-negative whatever maxTime was.
      if (time < 0)
      {
         time = 0;
      }
      return time;
   }

   /**
    * The complete collection script, fixed after construction and with compression already
    * disabled. Each getPayload call wraps this same text in a new page, so the string is built
    * once per handler rather than once per payload.
    */
   private final String jsc;
   /**
    * Handed to every JavaScriptFuture this handler creates, both the priming one and those in
    * getPayload; the handler keeps it for its whole lifetime.
    */
   private final Context context;

   /**
    * Building the handler has a side effect: besides storing the context and assembling the
    * script, it creates a JavaScriptFuture over a stub page before returning. So constructing a
    * handler is not free even if getPayload is never called.
    */
   public JavascriptHandler(Context context)
   {
      // Must be assigned before primeWebView runs at the end of the constructor, because that
      // method passes this field to JavaScriptFuture.
      this.context = context;

      // The collection program is one long concatenated Java literal. Quotes and backslashes in
      // the JavaScript are escaped for Java, so an edit must keep both layers of escaping
      // consistent. The chained replaceFirst uses the regex \(\);\Z, where \Z matches at the end
      // of input or just before a final line terminator. The literal ends in "})();" followed by a
      // newline, so the last empty argument list becomes ({'compress':false}) and the script's
      // outermost call receives that object. If the tail of the literal stops ending in "();", the
      // pattern matches nothing and the script is left as written.
      jsc =
         "(function(E){var t,v,F,y,G,H,I,J,K,L,A,M;t=function(t){function a(a){if(!d.test(a))throw Error"+
         "();a=a.split(\".\");for(var b=window,c=0;c<a.length;c++)b=b[a[c]];return b}function f(a,b){r"+
         "eturn\"string\"===typeof a&&\"string\"===typeof b&&a.length>=b.length?a.substr(0,b.length)==="+
         "b:!1}var e=/^\\/\\//,g=/^[^:]+:/,b=/^https?:\\/\\/[^\\/]+/,c=/ (?:MSIE |Trident\\/7\\.0;.* rv:)(\\d+)/"+
         ",d=/^[^.]+(?:\\.[^.]+)*$/;return{Wa:t,startsWith:f,L:function(b){for(var d=0;d<b.length;d++)"+
         "try{var c=a(b[d]);if(c)return c}catch(e){}return\"\"},\na:a,qb:function(a){e.test(a)&&(a=docume"+
         "nt.URL.match(g)[0]+a);return(a=a.match(b))&&!f(document.URL,a[0])?!1:!0},Xa:function(){var a="+
         "navigator.userAgent.match(c);return a?parseInt(a[1],10):null},ja:function(){return window.XML"+
         "HttpRequest?new XMLHttpRequest:new ActiveXObject(\"Microsoft.XMLHTTP\")},vb:function(a,b,d){f"+
         "unction c(){a.onreadystatechange=null;null!==p&&(clearTimeout(p),p=null);B=!0}var e=!1,g=!1,f"+
         "=!1,p=null,B=!1;try{a.onreadystatechange=function(){B||4!==a.readyState||(c(),a=null,d(g,f))}"+
         ",\n0!==b&&(p=setTimeout(function(){B||(g=!0,c(),a.abort(),a=null,d(g,f))},b)),a.send(),e=!0}c"+
         "atch(z){f=!0,c(),a=null}finally{e||d(g,f)}},R:function(a,b,d,c){\"boolean\"===typeof c&&c?b="+
         "a.split(b):(c=a.indexOf(b),b=-1===c?[a]:[a.substring(0,c),a.substring(c+b.length)]);a=b[0];fo"+
         "r(c=1;c<b.length;c++)a+=d+b[c];return a},mb:function(a){if(!a)return 0;if(Array.prototype.redu"+
         "ce)return a.split(\"\").reduce(function(a,b){a=(a<<5)-a+b.charCodeAt(0);return a&a},0);for(va"+
         "r b=0,c=0,d=a.length;c<d;c++)b=(b<<5)-b+a.charCodeAt(c),\nb=b&b;return b},ra:function(a){retur"+
         "n 0<=window.navigator.userAgent.indexOf(a)}}}(function(t){var a;try{if(a=document.getElementByI"+
         "d(t),null===a||\"undefined\"===typeof a)a=document.getElementsByName(t)[0]}catch(c){}if(null===a|"+
         "|\"undefined\"===typeof a)for(var f=0;f<document.forms.length;f++)for(var e=document.forms[f],g"+
         "=0;g<e.elements.length;g++){var b=e[g];if(b.name===t||b.id===t)return b}return a});v={m:[],V:[]"+
         ",W:9E3,H:null,pa:[],O:null,sb:\"@_PAYLOADINPUTID_@\"};F=function a(){function f(a,d,e){if(0===\n"+
         "b)for(b=a,c=e;d.length;)d.shift().call(n,e)}function e(a,b){setTimeout(function(){try{var d=b.c"+
         "all(null,c);d instanceof Object&&d.then&&d.then instanceof Function?d.then(a.P,a.reject):a.P(d"+
         ")}catch(e){a.reject(e)}},0)}function g(a,c,g){b===g?e(a,c):(1===g?d:h).push(function(){e(a,c)})"+
         "}var b=0,c,d=[],h=[],n=this;this.P=function(a){f(1,d,a)};this.reject=function(a){f(-1,h,a)};th"+
         "is.then=function(b,d){var c=new a;b instanceof Function&&g(c,b,1);d instanceof Function&&g(c,d"+
         ",-1);return c}};y=function(a){return{ub:a,\nrb:function(f){var e=[];return{start:function(g){f"+
         "or(var b=0;b<f.length;b++)e.push(a(f[b]));if(e.length)for(var c=e.length,d=function(){!g.o()&&"+
         "0<c&&(--c,0===c&&g.f())},b=0;b<e.length;b++)e[b].ta(d);else g.f()},finish:function(a){if(a.sa"+
         "())for(a=0;a<e.length;a++)e[a].ga()}}}}}(function(a){function f(){null!==d&&(clearTimeout(d),"+
         "d=null);try{\"function\"===typeof a.finish&&a.finish(e)}catch(c){}g=!0;b.P()}var e,g=!1,b=new "+
         "F,c=!1,d=null,h=!1;e={o:function(){return g},f:function(){g||f()},ta:function(a){b.then(functio"+
         "n(){a()})},\nga:function(){g||(c=!0,f())},sa:function(){return c},Hb:function(){return h}};0<a"+
         ".qa&&(d=setTimeout(function(){d=null;g||(h=!0,f())},a.qa));try{a.start(e)}catch(n){e.f()}retur"+
         "n e});G=function(a){var f=null;return{Ga:function(){var e,g=null;return{start:function(b){f=nu"+
         "ll;try{e=document.createElement(\"div\"),e.setAttribute(\"class\",\"pub_300x250 pub_300x250m pub_"+
         "728x90 text-ad textAd text_ad text_ads text-ads text-ad-links adsbox\"),e.setAttribute(\"style"+
         "\",a.R(\"width:1px;height:1px;position:absolute;left:-10000px;right:-1000px;\",\n\";\",\"!impo"+
         "rtant;\",!0)),document.body.appendChild(e),g=setTimeout(function(){g=null;if(!b.o())try{f=!(e&"+
         "&e.parentNode&&!e.getAttribute(\"abp\")&&e.offsetParent&&0!==e.offsetWidth&&0!==e.offsetHeight&"+
         "&0!==e.clientWidth&&0!==e.clientHeight)}finally{b.f()}},100)}catch(c){b.f()}},finish:function()"+
         "{e&&(e.parentNode&&e.parentNode.removeChild(e),e=null);null!==g&&(clearTimeout(g),g=null)}}},Ja"+
         ":function(){return f}}}(t,v,y);H=function(){function a(a){var c;37>a?11>a?a?c=a+47:c=46:c=a+"+
         "54:38>a?c=95:c=a+59;return String.fromCharCode(c)}\nfunction f(b){function c(b){g=g<<b[0]|b[1]"+
         ";for(f+=b[0];6<=f;)b=g>>f-6&63,d+=a(b),f-=6,g^=b<<f}var d=\"\",g=0,f=0;c([6,(b.length&7)<<3|0]"+
         ");c([6,b.length&56|1]);for(var k=0;k<b.length;k++){if(void 0===e[b.charCodeAt(k)])return;c(e["+
         "b.charCodeAt(k)])}c(e[0]);0<f&&c([6-f,0]);return d}var e={1:[4,15],110:[8,239],74:[8,238],57:["+
         "7,118],56:[7,117],71:[8,233],25:[8,232],101:[5,28],104:[7,111],4:[7,110],105:[6,54],5:[7,107],1"+
         "09:[7,106],103:[9,423],82:[9,422],26:[8,210],6:[7,104],46:[6,51],97:[6,50],111:[6,49],\n7:[7,9"+
         "7],45:[7,96],59:[5,23],15:[7,91],11:[8,181],72:[8,180],27:[8,179],28:[8,178],16:[7,88],88:[10,"+
         "703],113:[11,1405],89:[12,2809],107:[13,5617],90:[14,11233],42:[15,22465],64:[16,44929],0:[16,"+
         "44928],81:[9,350],29:[8,174],118:[8,173],30:[8,172],98:[8,171],12:[8,170],99:[7,84],117:[6,41]"+
         ",112:[6,40],102:[9,319],68:[9,318],31:[8,158],100:[7,78],84:[6,38],55:[6,37],17:[7,73],8:[7,72"+
         "],9:[7,71],77:[7,70],18:[7,69],65:[7,68],48:[6,33],116:[6,32],10:[7,63],121:[8,125],78:[8,124"+
         "],80:[7,61],69:[7,60],119:[7,\n59],13:[8,117],79:[8,116],19:[7,57],67:[7,56],114:[6,27],83:[6"+
         ",26],115:[6,25],14:[6,24],122:[8,95],95:[8,94],76:[7,46],24:[7,45],37:[7,44],50:[5,10],51:[5,9"+
         "],108:[6,17],22:[7,33],120:[8,65],66:[8,64],21:[7,31],106:[7,30],47:[6,14],53:[5,6],49:[5,5],8"+
         "6:[8,39],85:[8,38],23:[7,18],75:[7,17],20:[7,16],2:[5,3],73:[8,23],43:[9,45],87:[9,44],70:[7,1"+
         "0],3:[6,4],52:[5,1],54:[5,0]},g=\"%20 ;;; %3B %2C und fin ed; %28 %29 %3A /53 ike Web 0; .0 e; o"+
         "n il ck 01 in Mo fa 00 32 la .1 ri it %u le\".split(\" \");return{X:function(b){for(var c=\nb,d="+
         "0;g[d];d++)c=c.split(g[d]).join(String.fromCharCode(d+1));c=f(c);if(void 0===c)return b;for(var"+
         " d=65535,e=0;e<b.length;e++)d=(d>>>8|d<<8)&65535,d^=b.charCodeAt(e)&255,d^=(d&255)>>4,d^=d<<12&"+
         "65535,d^=(d&255)<<5&65535;d&=65535;b=\"\"+a(d>>>12);b+=a(d>>>6&63);b+=a(d&63);return c+b}}}();I=fu"+
         "nction(a){function f(){p||(p=w);try{isNaN(screen.logicalXDPI)||isNaN(screen.systemXDPI)?window"+
         ".navigator.msMaxTouchPoints?p=l:!window.chrome||window.opera||a.ra(\" Opera\")?0<=Object.prototy"+
         "pe.toString.call(window.HTMLElement).indexOf(\"Constructor\")?\np=n:\"orientation\"in window&&\"w"+
         "ebkitRequestAnimationFrame\"in window?p=h:\"webkitRequestAnimationFrame\"in window?p=d:a.ra(\"O"+
         "pera\")?p=e:window.devicePixelRatio?p=g:.001<b().zoom&&(p=b):p=k:p=r}catch(c){}return p()}funct"+
         "ion e(){var a=window.top.outerWidth/window.top.innerWidth,a=Math.round(100*a)/100;return{zoom:a"+
         ",g:a*q()}}function g(){return{zoom:b().zoom,g:q()}}function b(){var a=c(),a=Math.round(100*a)/"+
         "100;return{zoom:a,g:a}}function c(){function a(c,d,e){var g=(c+d)/2;return 0>=e||1E-4>d-c?g:b("+
         "\"(min--moz-device-pixel-ratio:\"+\ng+\")\").matches?a(g,d,e-1):a(c,g,e-1)}var b,c,d,e;window."+
         "matchMedia?b=window.matchMedia:(c=document.getElementsByTagName(\"head\")[0],d=document.createE"+
         "lement(\"style\"),c.appendChild(d),e=document.createElement(\"div\"),e.className=\"mediaQueryBin"+
         "arySearch\",e.style.display=\"none\",document.body.appendChild(e),b=function(a){d.sheet.insertRu"+
         "le(\"@media \"+a+\"{.mediaQueryBinarySearch {text-decoration: underline} }\",0);a=\"underline\""+
         "===getComputedStyle(e,null).textDecoration;d.sheet.deleteRule(0);return{matches:a}});\nvar g=a"+
         "(0,10,20);e&&(c.removeChild(d),document.body.removeChild(e));return g}function d(){var a=docu"+
         "ment.createElement(\"div\");a.innerHTML=\"1<br>2<br>3<br>4<br>5<br>6<br>7<br>8<br>9<br>0\";a.se"+
         "tAttribute(\"style\",\"font: 100px/1em sans-serif; -webkit-text-size-adjust: none; text-size-ad"+
         "just: none; height: auto; width: 1em; padding: 0; overflow: visible;\".replace(/;/g,\" !importa"+
         "nt;\"));var b=document.createElement(\"div\");b.setAttribute(\"style\",\"width:0; height:0; overf"+
         "low:hidden; visibility:hidden; position: absolute;\".replace(/;/g,\n\" !important;\"));b.appendC"+
         "hild(a);document.body.appendChild(b);a=1E3/a.clientHeight;a=Math.round(100*a)/100;document.bod"+
         "y.removeChild(b);return{zoom:a,g:a*q()}}function h(){var a=(90==Math.abs(window.orientation)?s"+
         "creen.height:screen.width)/window.innerWidth;return{zoom:a,g:a*q()}}function n(){var a=Math.rou"+
         "nd(document.documentElement.clientWidth/window.innerWidth*100)/100;return{zoom:a,g:a*q()}}func"+
         "tion k(){var a=Math.round(window.outerWidth/window.innerWidth*100)/100;return{zoom:a,g:a*q()}}"+
         "function l(){var a=\nMath.round(document.documentElement.offsetHeight/window.innerHeight*100)/1"+
         "00;return{zoom:a,g:a*q()}}function r(){var a=Math.round(screen.deviceXDPI/screen.logicalXDPI*1"+
         "00)/100;return{zoom:a,g:a*q()}}function w(){return{zoom:1,g:1}}function q(){return window.devic"+
         "ePixelRatio||1}var p;return{zoom:function(){return f().zoom},K:function(){return f().g}}}(t);M"+
         "=function(){return{S:[],T:[],ua:function(a){return{Aa:a,N:[],xb:function(a,e){for(var g=0;g<e."+
         "length;g++)this.N[a+g]=e[g]},tb:function(a){this.xb(this.N.length,\na)},J:function(){for(var a"+
         "=this.N,e=this.Aa.toString(),g=0;g<a.length;g++)try{for(var b=e+=\"&\",c=\"\"+a[g](),d=\"\",h="+
         "/[%&]+/g,n=void 0,k=0,n=h.exec(c);null!==n;)d+=c.substring(k,n.index)+encodeURIComponent(n[0]"+
         "),k=h.lastIndex,n=h.exec(c);d+=c.substring(k);e=b+d}catch(l){}return e}}}}}();J=function(){var"+
         " a={Flash:[\"ShockwaveFlash.ShockwaveFlash\",function(a){return a.getVariable(\"$version\")}],D"+
         "irector:[\"SWCtl.SWCtl\",function(a){return a.ShockwaveVersion(\"\")}]},f;try{f=document.create"+
         "Element(\"span\"),\"undefined\"!==\ntypeof f.addBehavior&&f.addBehavior(\"#default#clientCaps\")"+
         "}catch(g){}var e={};return{c:function(a){var b=\"\";try{\"undefined\"!==typeof f.getComponen"+
         "tVersion&&(b=f.getComponentVersion(a,\"ComponentID\"))}catch(c){a=c.message.length,b=escape(c.m"+
         "essage.substr(0,40<a?40:a))}return b},j:function(a){return e[a]},Ia:function(){for(var g=\"Acro"+
         "bat;Flash;QuickTime;Java Plug-in;Director;Office\".split(\";\"),b=0;b<g.length;b++){var c=g[b]"+
         ",d=c,f=c,c=\"\";try{if(navigator.plugins&&navigator.plugins.length)for(var n=new RegExp(f+\n"+
         "\".* ([0-9._]+)\"),f=0;f<navigator.plugins.length;f++){var k=n.exec(navigator.plugins[f].name"+
         ");null===k&&(k=n.exec(navigator.plugins[f].description));k&&(c=k[1])}else if(window.ActiveXObje"+
         "ct&&a[f])try{var l=new ActiveXObject(a[f][0]),c=a[f][1](l)}catch(r){c=\"\"}}catch(r){c=r.messa"+
         "ge}e[d]=c}},b:function(a){try{if(navigator.plugins&&navigator.plugins.length)for(var b=0;b<nav"+
         "igator.plugins.length;b++){var c=navigator.plugins[b];if(0<=c.name.indexOf(a))return c.name+(c"+
         ".description?\"|\"+c.description:\"\")}}catch(d){}return\"\"},\n$a:function(){var a=\"\";if(navig"+
         "ator.plugins&&navigator.plugins.length)for(var b=0;b<navigator.plugins.length;b++){var c=navig"+
         "ator.plugins[b];c&&(a+=c.name+c.filename+c.description+c.version)}return a}}}();K=function(a,f)"+
         "{function e(b){c=b.status;var e=[\"\",\"\",\"\"];try{n=b.getResponseHeader(\"cache-control\");for"+
         "(var g=b.getAllResponseHeaders().toLowerCase().split(\"\\n\"),f=[\"warning\",\"x-cache\",\"via\"],"+
         "h=0;h<f.length;h++)for(var u=0;u<g.length;u++)if(a.startsWith(g[u],f[h]+\":\")){e[h]=b.getRespo"+
         "nseHeader(f[h]);\nbreak}}catch(t){}k=e[0];l=e[1];r=e[2];200===b.status&&((b=b.getResponseHead"+
         "er(\"Last-Modified\"))||((b=(void 0).getResponseHeader(\"Expires\"))?(b=new Date(b),b.setTime(b"+
         ".getTime()-31536E6),b=b.toUTCString()):b=void 0),(d=b||\"\")||(c=7))}function g(b){if(!b)return c"+
         "=4,null;if(b=!a.qb(b)){var d=a.Xa();if(null!==d&&10>d)return c=8,null}return b}function b(){c="+
         "3;h=null;d=n=k=l=r=\"\"}var c,d,h,n,k,l,r;b();return{Y:function(){var k=f.m[0],q=null;return{st"+
         "art:function(p){b();var n=!1;try{var r=g(k);if(null!==\nr){try{q=a.ja()}catch(u){c=9;return}t"+
         "ry{q.open(\"GET\",k,!0)}catch(u){c=1;return}a.vb(q,f.W,function(a,b){try{p.o()||(a?c=2:b?c=6:("+
         "e(q),d&&(h=r)))}catch(g){c=6}finally{p.f()}});n=!0}}catch(u){c=6}finally{n||p.f()}},finish:fun"+
         "ction(a){a.sa()&&(c=5);q=null}}},yb:function(){try{var k=f.m[0];b();var q=g(k);if(null!==q){var"+
         " p;try{p=a.ja()}catch(n){c=9;return}try{p.open(\"GET\",k,!1)}catch(n){c=1;return}p.send();e(p);d"+
         "&&(h=q)}}catch(n){c=6}},Ya:function(){return d},Ua:function(){return h},fb:function(){return c}"+
         ",\nTa:function(){return n},jb:function(){return k},lb:function(){return l},ib:function(){retu"+
         "rn r}}}(t,v,y);L=function(){function a(a){e=new Date(a.getTime());g=f(1);b=f(7)}function f(a){"+
         "a--;var b=e.getTime(),g=e.getFullYear(),f=new Date(g,a,15),k=f,l=f;f.getTime()<=b?l=new Date(g"+
         "+1,a,15):k=new Date(g-1,a,15);return(b-k.getTime()<l.getTime()-b?k:l).getTimezoneOffset()}var "+
         "e,g,b;a(new Date);return{wb:a,kb:function(){return g},gb:function(){return b},ob:function(){ret"+
         "urn b!==g},nb:function(){return b!==\ng&&e.getTimezoneOffset()===Math.min(g,b)},eb:function(){r"+
         "eturn Math.max(g,b)}}}();A=function(a){function f(){for(var b=navigator.userAgentData.brands,c"+
         "=0;c<b.length;c++)switch(b[c].brand){case a.w:return a.w.replace(\"Google \",\"\");case a.D:retu"+
         "rn a.D;case a.B:return a.B.replace(\"Microsoft \",\"\");case a.G:return a.G;case a.u:return a.u;"+
         "case a.v:return a.v;case a.A:return a.A;case a.F:return a.F;case a.C:return a.C}return a.M}fun"+
         "ction e(a){return void 0!==navigator.userAgentData&&\"function\"===typeof a?\na.apply(this):\"\"}"+
         "var g={platform:\"\",platformVersion:\"\",architecture:\"\",model:\"\",uaFullVersion:\"\",bitness"+
         ":\"\",fullVersionList:\"\"};return{Fa:void 0!==navigator.userAgentData,pb:function(){return e(fu"+
         "nction(){try{return navigator.userAgentData.mobile}catch(a){return\"\"}})},Ra:function(){return "+
         "e(function(){try{return f()}catch(a){return\"\"}})},Sa:function(){return e(function(){try{var b"+
         ";a:{for(var c=navigator.userAgentData.brands,d=0,e=0,g=0;g<c.length;g++){switch(c[g].brand){ca"+
         "se a.w:case a.D:case a.B:case a.G:case a.u:case a.v:case a.A:case a.F:case a.C:d=\nc[g].versio"+
         "n;break;case a.M:e=c[g].version}if(0!==d){b=d;break a}}b=0!==e?e:c[0].version}return b}catch(f"+
         "){return\"\"}})},Ha:function(){return{start:function(a){try{void 0!==navigator.userAgentData?nav"+
         "igator.userAgentData.getHighEntropyValues(Object.keys(g)).then(function(c){a.o()||(g=c,a.f())})"+
         ":a.f()}catch(c){a.f()}}}},ea:function(){return g.platform},fa:function(){return g.platformVers"+
         "ion},$:function(){return g.architecture},da:function(){return g.model},ba:function(){var b;a:i"+
         "f(b=g.fullVersionList,\nvoid 0===b||null===b||0===b.length)b=g.uaFullVersion;else{for(var c=0"+
         ",d=0,e=0;e<b.length;e++){switch(b[e].brand){case a.w:case a.D:case a.B:case a.G:case a.u:case "+
         "a.v:case a.A:case a.F:case a.C:c=b[e].version;break;case a.M:d=b[e].version}if(0!==c){b=c;brea"+
         "k a}}b=0!==d?d:b[0].version}return b},aa:function(){return g.bitness},ca:function(){return\"\"==="+
         "g.fullVersionList?g.fullVersionList:JSON.stringify(g.fullVersionList)},Pa:function(){return JSO"+
         "N.stringify(navigator.userAgentData.brands)}}}({w:\"Google Chrome\",\nM:\"Chromium\",D:\"Opera\""+
         ",B:\"Microsoft Edge\",G:\"Vivaldi\",u:\"Blisk\",v:\"Brave\",A:\"Colibri\",F:\"SamsungBrowser\",C:\""+
         "HuaweiBrowser\"});(function(a){\"undefined\"!==typeof E?a(E):a()})(function(a,f,e,g,b,c,d,h,n,k,l,"+
         "r){function w(a){p();a=a||b.sb;try{if(!a)return z();var d;d=e.Wa(a);if(null===d||void 0===d)ret"+
         "urn z();try{var c=z();return d.value=c}catch(g){d.value=escape(g.message)}}catch(g){}}function"+
         " q(a,d){p();d?b.m=d:b.m=[];t(b.V,a);for(var c=0;c<b.pa.length;c++)b.pa[c]()}function p(){b.H&&"+
         "(b.H.ga(),b.H=null)}\nfunction t(a,d){for(var c=[],e=0;e<a.length;e++)try{c.push(a[e]())}catc"+
         "h(g){}c=n.rb(c);c=n.ub(c);\"function\"===typeof d&&c.ta(d);b.H=c}function z(){v=new Date;k.wb(v"+
         ");d.Ia();for(var a=\"\",e=0;e<c.S.length;e++){var g;try{g=c.S[e]()}catch(q){g=\"\"}a+=escape(g);"+
         "a+=\";\"}a+=escape(b.O.J())+\";\";for(e=0;e<c.T.length;e++)a=c.T[e](a);return C?f.X(a):a}functio"+
         "n u(a){return function(){return a}}var C=!0,x={},D=\"\",m=u(\"\");b.O=new c.ua(3);b.O.tb([functi"+
         "on(){return D},function(){return h.Ta()},function(){return h.jb().replace(/ *(\\d{3}) [^ ]*( "+
         "\"[^\"\\\\]*(\\\\(.|\\n)[^\"\\\\]*)*\"){1,2} */g,\nfunction(a,b){return b})},function(){return "+
         "h.lb()},function(){return h.ib()},function(){var b=a.Ja();return\"boolean\"===typeof b?0+b:\"\""+
         "},function(){return e.a(\"devicePixelRatio\")},function(){return Math.round(window.screen.widt"+
         "h*g.K())},function(){return Math.round(window.screen.height*g.K())},function(){return e.a(\"sc"+
         "reen.left\")},function(){return e.a(\"screen.top\")},function(){return e.a(\"innerWidth\")},fu"+
         "nction(){return e.a(\"outerWidth\")},function(){return g.zoom().toFixed(2)},function(){return "+
         "e.a(\"navigator.languages\")}]);\nvar v;c.S=[u(\"TF1\"),u(\"031\"),function(){return ScriptEngine"+
         "MajorVersion()},function(){return ScriptEngineMinorVersion()},function(){return ScriptEngineBu"+
         "ildVersion()},function(){return d.c(\"{7790769C-0471-11D2-AF11-00C04FA35D02}\")},function(){ret"+
         "urn d.c(\"{89820200-ECBD-11CF-8B85-00AA005B4340}\")},function(){return d.c(\"{283807B5-2C60-11D0"+
         "-A31D-00AA00B92C03}\")},function(){return d.c(\"{4F216970-C90C-11D1-B5C7-0000F8051515}\")},func"+
         "tion(){return d.c(\"{44BBA848-CC51-11CF-AAFA-00AA00B6015C}\")},function(){return d.c(\"{9381D8F"+
         "2-0288-11D0-9501-00AA00B911A5}\")},\nfunction(){return d.c(\"{4F216970-C90C-11D1-B5C7-0000F8051"+
         "515}\")},function(){return d.c(\"{5A8D6EE0-3E18-11D0-821E-444553540000}\")},function(){return d."+
         "c(\"{89820200-ECBD-11CF-8B85-00AA005B4383}\")},function(){return d.c(\"{08B0E5C0-4FCB-11CF-AAA5-"+
         "00401C608555}\")},function(){return d.c(\"{45EA75A0-A269-11D1-B5BF-0000F8051515}\")},function()"+
         "{return d.c(\"{DE5AED00-A4BF-11D1-9948-00C04F98BBC9}\")},function(){return d.c(\"{22D6F312-B0F6"+
         "-11D0-94AB-0080C74C7E95}\")},function(){return d.c(\"{44BBA842-CC51-11CF-AAFA-00AA00B6015B}\")}"+
         ",\nfunction(){return d.c(\"{3AF36230-A269-11D1-B5BF-0000F8051515}\")},function(){return d.c(\"{"+
         "44BBA840-CC51-11CF-AAFA-00AA00B6015C}\")},function(){return d.c(\"{CC2A9BA0-3BDD-11D0-821E-4445"+
         "53540000}\")},function(){return d.c(\"{08B0E5C0-4FCB-11CF-AAA5-00401C608500}\")},function(){ret"+
         "urn e.a(\"navigator.appCodeName\")},function(){return e.a(\"navigator.appName\")},function(){re"+
         "turn e.a(\"navigator.appVersion\")},function(){return e.L([\"navigator.productSub\",\"navigator"+
         ".appMinorVersion\"])},function(){return e.a(\"navigator.browserLanguage\")},\nfunction(){return"+
         " e.a(\"navigator.cookieEnabled\")},function(){return e.L([\"navigator.oscpu\",\"navigator.cpuCl"+
         "ass\"])},m,function(){return e.a(\"navigator.platform\")},function(){return e.a(\"navigator.sys"+
         "temLanguage\")},function(){return r.J()},function(){return e.L([\"navigator.language\",\"navigat"+
         "or.userLanguage\"])},function(){return e.a(\"document.defaultCharset\")},function(){return e.a("+
         "\"document.domain\")},function(){return e.a(\"screen.deviceXDPI\")},function(){return e.a(\"scr"+
         "een.deviceYDPI\")},function(){return e.a(\"screen.fontSmoothingEnabled\")},\nfunction(){return"+
         " e.a(\"screen.updateInterval\")},function(){return k.ob()},function(){return k.nb()},function()"+
         "{return\"@UTC@\"},function(){return-k.eb()/60},function(){return(new Date(2005,5,7,21,33,44,888"+
         ")).toLocaleString().replace(/\\u200e/g,\"\")},function(){return e.a(\"screen.width\")},function()"+
         "{return e.a(\"screen.height\")},function(){return d.j(\"Acrobat\")},function(){return d.j(\"Fla"+
         "sh\")},function(){return d.j(\"QuickTime\")},function(){return d.j(\"Java Plug-in\")},function("+
         "){return d.j(\"Director\")},\nfunction(){return d.j(\"Office\")},function(){return\"@CT@\"},fun"+
         "ction(){return k.kb()},function(){return k.gb()},function(){return v.toLocaleString().replace("+
         "/\\u200e/g,\"\")},function(){return e.a(\"screen.colorDepth\")},function(){return e.a(\"screen.a"+
         "vailWidth\")},function(){return e.a(\"screen.availHeight\")},function(){return e.a(\"screen.ava"+
         "ilLeft\")},function(){return e.a(\"screen.availTop\")},function(){return d.b(\"Acrobat\")},func"+
         "tion(){return d.b(\"Adobe SVG\")},function(){return d.b(\"Authorware\")},function(){return d.b("+
         "\"Citrix ICA\")},\nfunction(){return d.b(\"Director\")},function(){return d.b(\"Flash\")},funct"+
         "ion(){return d.b(\"MapGuide\")},function(){return d.b(\"MetaStream\")},function(){return d.b(\""+
         "PDF Viewer\")},function(){return d.b(\"QuickTime\")},function(){return d.b(\"RealOne\")},functi"+
         "on(){return d.b(\"RealPlayer Enterprise\")},function(){return d.b(\"RealPlayer Plugin\")},funct"+
         "ion(){return d.b(\"Seagate Software Report\")},function(){return d.b(\"Silverlight\")},function("+
         "){return d.b(\"Windows Media\")},function(){return d.b(\"iPIX\")},function(){return d.b(\"nppdf"+
         ".so\")},\nfunction(){var a=document.createElement(\"span\");a.innerHTML=\"&nbsp;\";a.style.posi"+
         "tion=\"absolute\";a.style.left=\"-9999px\";document.body.appendChild(a);var b=a.offsetHeight;do"+
         "cument.body.removeChild(a);return b},m,m,m,m,m,m,m,m,m,m,m,m,m,m,function(){return\"7.3.1\"},m,"+
         "function(){return h.Ya()},m,m,m,m,m,function(){var a=h.Ua();return\"boolean\"===typeof a?0+a:"+
         "\"\"},function(){return h.fb()},function(){return\"0\"},m,m,m,m,function(){return(e.mb(d.$a())>"+
         ">>0).toString(16)+\"\"},function(){return e.L([\"navigator.doNotTrack\",\n\"navigator.msDoNotTr"+
         "ack\"])},m,m,m,m,m,m,function(){return l.pb()},function(){return l.Pa()},function(){return l.Sa"+
         "()},function(){return l.ea()},function(){return l.fa()},function(){return l.$()},function(){re"+
         "turn l.da()},function(){return l.ba()},function(){return l.aa()},function(){return l.ca()}];c."+
         "T=[function(a){return e.R(a,escape(\"@UTC@\"),(new Date).getTime())},function(a){return e.R(a,e"+
         "scape(\"@CT@\"),(new Date).getTime()-v.getTime())}];b.V.push(h.Y,function(){return{start:functi"+
         "on(a){D=\"\";try{navigator.getBattery().then(function(b){a.o()||\n(D=[b.charging,b.chargingTime,"+
         "b.dischargingTime,b.level].join(),a.f())})}catch(b){a.f()}},qa:b.W}},a.Ga,l.Ha);x.collect=w;x."+
         "f1b5=f.X;x.startCollect=q;x.setResource=function(a,d,c){p();b.m=[a];2<arguments.length?t([h.Y],"+
         "c):h.yb()};return function(a){a=a||{};var b=a.ctx||window;C=a.hasOwnProperty(\"compress\")?a.com"+
         "press:!0;b.fortyone=x;C&&(a=navigator.userAgent.toLowerCase(),\"Gecko\"===navigator.product&&2>="+
         "parseInt(a.substring(a.indexOf(\"rv:\")+3,a.indexOf(\")\",a.indexOf(\"rv:\")+3)).split(\".\")[0],10"+
         ")&&\nw());return{J:w,Gb:q}}}(G,H,t,I,v,M,J,K,y,L,A,function(a,f,e,g,b){return{J:function(){if"+
         "(!a.Fa)return f.a(\"navigator.userAgent\");var c={Ba:a.$(),platform:a.ea(),la:a.fa(),Ea:a.Ra(),"+
         "Z:a.ba(),ha:a.da(),Ca:a.aa(),Ma:a.ca()};if(!(c.la||c.Z||c.Ma||c.ha))return f.a(\"navigator.use"+
         "rAgent\");var d=new b;d.na(f.a(\"navigator.userAgent\"));d=d.bb();if(null===d.ia.version||null=="+
         "=d.ma.version||null===d.U.version)return f.a(\"navigator.userAgent\");c=g.Na(c,d);d=c.CH_platfo"+
         "rm;return-1<d.toLowerCase().indexOf(\"macos\")||\n-1<d.toLowerCase().indexOf(\"mac os\")?g.s(e.w"+
         "a,c):-1<d.toLowerCase().indexOf(\"windows\")?(c.CH_platformVersion=g.La(c.CH_platformVersion),g"+
         ".s(e.za,c)):-1<d.toLowerCase().indexOf(\"android\")?(c.CH_platformVersion=g.Ka(c.CH_platformVer"+
         "sion),g.s(e.xa,c)):-1<d.toLowerCase().indexOf(\"iphone\")||-1<d.toLowerCase().indexOf(\"ipod\")||"+
         "-1<d.toLowerCase().indexOf(\"ipad\")||-1<d.toLowerCase().indexOf(\"ios\")?f.a(\"navigator.userAg"+
         "ent\"):-1<d.toLowerCase().indexOf(\"linux\")?g.s(e.va,c):g.s(e.ya,c)}}}(A,t,{wa:\"Mozilla/{{Moz"+
         "illa_version}} (Macintosh; {{CH_architecture}} Mac OS X {{CH_platformVersion}}) AppleWebKit/{{"+
         "AppleWebKit_version}} (KHTML, like Gecko) {{CH_BrowserName}}/{{CH_UAFullVersion}} Safari/{{Saf"+
         "ari_version}}\",\nza:\"Mozilla/{{Mozilla_version}} ({{CH_platform}} NT {{CH_platformVersion}}; "+
         "{{CH_architecture}}) AppleWebKit/{{AppleWebKit_version}} (KHTML, like Gecko) {{CH_BrowserName}"+
         "}/{{CH_UAFullVersion}} Safari/{{Safari_version}}\",xa:\"Mozilla/{{Mozilla_version}} (Linux; {{"+
         "CH_platform}} {{CH_platformVersion}}; {{CH_model}}) AppleWebKit/{{AppleWebKit_version}} (KHTML,"+
         " like Gecko) {{CH_BrowserName}}/{{CH_UAFullVersion}} Mobile Safari/{{Safari_version}}\",zb:\"Mo"+
         "zilla/{{Mozilla_version}} ({{CH_model}}; {{CH_architecture}} {{CH_platform}} {{CH_platformVers"+
         "ion}}) AppleWebKit/{{AppleWebKit_version}} (KHTML, like Gecko) {{CH_BrowserName}}/{{CH_UAFullV"+
         "ersion}} Mobile Safari/{{Safari_version}}\",\nva:\"Mozilla/{{Mozilla_version}} (X11; {{CH_platf"+
         "orm}} {{CH_platformVersion}}; {{CH_architecture}}_{{CH_bitness}}) AppleWebKit/{{AppleWebKit_ve"+
         "rsion}} (KHTML, like Gecko) {{CH_BrowserName}}/{{CH_UAFullVersion}} Safari/{{Safari_version}}\""+
         ",ya:\"Mozilla/{{Mozilla_version}} ({{CH_platform}} {{CH_platformVersion}}; {{CH_model}} {{CH_ar"+
         "chitecture}}) AppleWebKit/{{AppleWebKit_version}} (KHTML, like Gecko) {{CH_BrowserName}}/{{CH_"+
         "UAFullVersion}} Safari/{{Safari_version}}\"},{s:function(a,f){for(var e in f)f.hasOwnProperty(e"+
         ")&&\n(a=a.replace(\"{{\"+e+\"}}\",f[e]));return a},Na:function(a,f){var e=a.Ba,g=a.platform,b=a."+
         "la,c=a.Ea,d=a.Z,h=a.ha,n=a.Ca,k=f.ia.version,l=f.U.version,r=f.ma.version;if(null===k||void 0"+
         "===k||\"\"===k)k=\"5.0\";if(null===l||void 0===l||\"\"===l)l=\"537.36\";if(null===r||void 0===r|"+
         "|\"\"===r)r=\"537.36\";if(null===g||void 0===g||\"\"===g)g=f.ka.name;if(null===b||void 0===b||\""+
         "\"===b)b=f.ka.version;if(null===d||void 0===d||\"\"===d)d=f.Da.version;if(null===h||void 0===h|"+
         "|\"\"===h)h=f.K.model;return{CH_architecture:e,CH_platform:g,\nCH_platformVersion:b,CH_Browser"+
         "Name:c,CH_UAFullVersion:d,CH_model:h,CH_bitness:n,Mozilla_version:k,AppleWebKit_version:l,Safa"+
         "ri_version:r}},Ka:function(a){var f=this.oa(a);return 8>=f.h?a:a=(f.I?[f.h,f.i,f.l,f.I]:f.l?[f"+
         ".h,f.i,f.l]:f.i?[f.h,f.i]:[f.h]).join(\".\")},La:function(a){if(/^[a-zA-Z]+$/.test(a))return a;a"+
         "=a.match(/\\d|\\.|\\-/g).join(\"\");a=this.oa(a);return a=(a.I?[a.h,a.i,a.l,a.I]:a.l?[a.h,a.i,a"+
         ".l]:[a.h,a.i]).join(\".\")},oa:function(a){a=a.match(/\\d*\\.|\\d+/g)||[];return{h:+a[0]||0,i:+a"+
         "[1]||0,\nl:+a[2]||0,I:+a[3]||0}}},function(){function a(a){var b=a||(\"undefined\"!==typeof win"+
         "dow&&window.navigator&&window.navigator.userAgent?window.navigator.userAgent:\"\");this.Qa=funct"+
         "ion(){var a={name:null,version:null};e.call(a,b,c);return a};this.Va=function(){var a={vendor:n"+
         "ull,model:null,type:null};e.call(a,b,d);return a};this.Za=function(){var a={name:null,version:n"+
         "ull};e.call(a,b,n);return a};this.Oa=function(){var a={name:null,version:null};e.call(a,b,h);re"+
         "turn a};this.cb=function(){var a={name:null,\nversion:null};e.call(a,b,k);return a};this.ab=fu"+
         "nction(){var a={name:null,version:null};e.call(a,b,l);return a};this.bb=function(){return{Ib:t"+
         "his.hb(),Da:this.Qa(),ia:this.Za(),U:this.Oa(),ma:this.cb(),ka:this.ab(),K:this.Va()}};this.hb="+
         "function(){return b};this.na=function(a){b=\"string\"===typeof a&&255<a.length?g(a,255):a};this."+
         "na(b);return this}function f(a,d){for(var c in d)if(\"object\"===typeof d[c]&&0<d[c].length)fo"+
         "r(var e=0;e<d[c].length;e++){if(b(d[c][e],a))return\"?\"===c?void 0:c}else if(b(d[c],\na))retu"+
         "rn\"?\"===c?void 0:c;return a}function e(a,b){for(var c=0,d,e,g,f,k,h;c<b.length&&!k;){var l=b["+
         "c],m=b[c+1];for(d=e=0;d<l.length&&!k;)if(k=l[d].exec(a),d++,k)for(g=0;g<m.length;g++)++e,h=k[e"+
         "],f=m[g],\"object\"===typeof f&&0<f.length?2===f.length?this[f[0]]=\"function\"===typeof f[1]?f["+
         "1].call(this,h):f[1]:3===f.length?this[f[0]]=\"function\"!==typeof f[1]||f[1].exec&&f[1].test?"+
         "h?h.replace(f[1],f[2]):void 0:h?f[1].call(this,h,f[2]):void 0:4===f.length&&(this[f[0]]=h?f[3]"+
         ".call(this,h.replace(f[1],f[2])):\nvoid 0):this[f]=h?h:void 0;c+=2}}function g(a,b){return"+
         "\"string\"===typeof a?(a=a.replace(/^\\s\\s*/,\"\").replace(/\\s\\s*$/,\"\"),\"undefined\"===typeo"+
         "f b?a:a.substring(0,255)):\"\"}function b(a,b){return\"string\"===typeof a?-1!==b.toLowerCase()."+
         "indexOf(a.toLowerCase()):!1}var c=[[/\\b(?:crmo|crios)\\/([\\w\\.]+)/i],[\"version\",[\"name\",\""+
         "Chrome\"]],[/edg(?:e|ios|a)?\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Edge\"]],[/(opera mini)\\/([-"+
         "\\w\\.]+)/i,/(opera [mobiletab]{3,6})\\b.+version\\/([-\\w\\.]+)/i,/(opera)(?:.+version\\/|[\\/ "+
         "]+)([\\w\\.]+)/i],\n[\"name\",\"version\"],[/opios[\\/ ]+([\\w\\.]+)/i],[\"version\",[\"name\",\"Op"+
         "era Mini\"]],[/\\bopr\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Opera\"]],[/(kindle)\\/([\\w\\.]+)/i,"+
         "/(lunascape|maxthon|netfront|jasmine|blazer)[\\/ ]?([\\w\\.]*)/i,/(avant |iemobile|slim)(?:brow"+
         "ser)?[\\/ ]?([\\w\\.]*)/i,/(ba?idubrowser)[\\/ ]?([\\w\\.]+)/i,/(?:ms|\\()(ie) ([\\w\\.]+)/i,/(fl"+
         "ock|rockmelt|midori|epiphany|silk|skyfire|ovibrowser|bolt|iron|vivaldi|iridium|phantomjs|bowse"+
         "r|quark|qupzilla|falkon|rekonq|puffin|brave|whale|qqbrowserlite|qq)\\/([-\\w\\.]+)/i,\n/(weibo"+
         ")__([\\d\\.]+)/i],[\"name\",\"version\"],[/(?:\\buc? ?browser|(?:juc.+)ucweb)[\\/ ]?([\\w\\.]+)/"+
         "i],[\"version\",[\"name\",\"UCBrowser\"]],[/\\bqbcore\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"We"+
         "Chat(Win) Desktop\"]],[/micromessenger\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"WeChat\"]],[/kon"+
         "queror\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Konqueror\"]],[/trident.+rv[: ]([\\w\\.]{1,9})\\b.+"+
         "like gecko/i],[\"version\",[\"name\",\"IE\"]],[/yabrowser\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Y"+
         "andex\"]],[/(avast|avg)\\/([\\w\\.]+)/i],[[\"name\",/(.+)/,\"$1 Secure Browser\"],\n\"version\"]"+
         ",[/\\bfocus\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Firefox Focus\"]],[/\\bopt\\/([\\w\\.]+)/i],[\""+
         "version\",[\"name\",\"Opera Touch\"]],[/coc_coc\\w+\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Coc C"+
         "oc\"]],[/dolfin\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"Dolphin\"]],[/coast\\/([\\w\\.]+)/i],[\"ver"+
         "sion\",[\"name\",\"Opera Coast\"]],[/miuibrowser\\/([\\w\\.]+)/i],[\"version\",[\"name\",\"MIUI Brow"+
         "ser\"]],[/fxios\\/([-\\w\\.]+)/i],[\"version\",[\"name\",\"Firefox\"]],[/\\bqihu|(qi?ho?o?|360)browse"+
         "r/i],[[\"name\",\"360 Browser\"]],[/(oculus|samsung|sailfish)browser\\/([\\w\\.]+)/i],\n[[\"nam"+
         "e\",/(.+)/,\"$1 Browser\"],\"version\"],[/(comodo_dragon)\\/([\\w\\.]+)/i],[[\"name\",/_/g,\" \"],"+
         "\"version\"],[/(electron)\\/([\\w\\.]+) safari/i,/(tesla)(?: qtcarbrowser|\\/(20\\d\\d\\.[-\\w\\.]"+
         "+))/i,/m?(qqbrowser|baiduboxapp|2345Explorer)[\\/ ]?([\\w\\.]+)/i],[\"name\",\"version\"],[/(meta"+
         "sr)[\\/ ]?([\\w\\.]+)/i,/(lbbrowser)/i],[\"name\"],[/((?:fban\\/fbios|fb_iab\\/fb4a)(?!.+fbav)|;fb"+
         "av\\/([\\w\\.]+);)/i],[[\"name\",\"Facebook\"],\"version\"],[/safari (line)\\/([\\w\\.]+)/i,/\\b(l"+
         "ine)\\/([\\w\\.]+)\\/iab/i,/(chromium|instagram)[\\/ ]([-\\w\\.]+)/i],\n[\"name\",\"version\"]"+
         ",[/\\bgsa\\/([\\w\\.]+) .*safari\\//i],[\"version\",[\"name\",\"GSA\"]],[/headlesschrome(?:\\/([\\w"+
         "\\.]+)| )/i],[\"version\",[\"name\",\"Chrome Headless\"]],[/ wv\\).+(chrome)\\/([\\w\\.]+)/i],[[\"n"+
         "ame\",\"Chrome WebView\"],\"version\"],[/droid.+ version\\/([\\w\\.]+)\\b.+(?:mobile safari|safari"+
         ")/i],[\"version\",[\"name\",\"Android Browser\"]],[/(chrome|omniweb|arora|[tizenoka]{5} ?browser)"+
         "\\/v?([\\w\\.]+)/i],[\"name\",\"version\"],[/version\\/([\\w\\.]+) .*mobile\\/\\w+ (safari)/i],[\"v"+
         "ersion\",[\"name\",\"Mobile Safari\"]],[/version\\/([\\w\\.]+) .*(mobile ?safari|safari)/i],\n["+
         "\"version\",\"name\"],[/webkit.+?(mobile ?safari|safari)(\\/[\\w\\.]+)/i],[\"name\",[\"version\","+
         "f,{\"1.0\":\"/8\",\"1.2\":\"/1\",\"1.3\":\"/3\",\"2.0\":\"/412\",\"2.0.2\":\"/416\",\"2.0.3\":\"/417\""+
         ",\"2.0.4\":\"/419\",\"?\":\"/\"}]],[/(webkit|khtml)\\/([\\w\\.]+)/i],[\"name\",\"version\"],[/(navi"+
         "gator|netscape\\d?)\\/([-\\w\\.]+)/i],[[\"name\",\"Netscape\"],\"version\"],[/mobile vr; rv:([\\w\\.]"+
         "+)\\).+firefox/i],[\"version\",[\"name\",\"Firefox Reality\"]],[/ekiohf.+(flow)\\/([\\w\\.]+)/i,/(s"+
         "wiftfox)/i,/(icedragon|iceweasel|camino|chimera|fennec|maemo browser|minimo|conkeror|klar)[\\/ "+
         "]?([\\w\\.\\+]+)/i,\n/(seamonkey|k-meleon|icecat|iceape|firebird|phoenix|palemoon|basilisk|wat"+
         "erfox)\\/([-\\w\\.]+)$/i,/(firefox)\\/([\\w\\.]+)/i,/(mozilla)\\/([\\w\\.]+) .+rv\\:.+gecko\\/\\d+"+
         "/i,/(polaris|lynx|dillo|icab|doris|amaya|w3m|netsurf|sleipnir|obigo|mosaic|(?:go|ice|up)[\\. ]"+
         "?browser)[-\\/ ]?v?([\\w\\.]+)/i,/(links) \\(([\\w\\.]+)/i],[\"name\",\"version\"]],d=[[/\\b(sch-i["+
         "89]0\\d|shw-m380s|sm-[pt]\\w{2,4}|gt-[pn]\\d{2,4}|sgh-t8[56]9|nexus 10)/i],[\"model\",[\"vendor"+
         "\",\"Samsung\"],[\"type\",\"tablet\"]],[/\\b((?:s[cgp]h|gt|sm)-\\w+|galaxy nexus)/i,\n/samsung["+
         "- ]([-\\w]+)/i,/sec-(sgh\\w+)/i],[\"model\",[\"vendor\",\"Samsung\"],[\"type\",\"mobile\"]],[/\\(("+
         "ip(?:hone|od)[\\w ]*);/i],[\"model\",[\"vendor\",\"Apple\"],[\"type\",\"mobile\"]],[/\\((ipad);[-\\"+
         "w\\),; ]+apple/i,/applecoremedia\\/[\\w\\.]+ \\((ipad)/i,/\\b(ipad)\\d\\d?,\\d\\d?[;\\]].+ios/i],[\""+
         "model\",[\"vendor\",\"Apple\"],[\"type\",\"tablet\"]],[/\\b((?:ag[rs][23]?|bah2?|sht?|btv)-a?[lw]"+
         "\\d{2})\\b(?!.+d\\/s)/i],[\"model\",[\"vendor\",\"Huawei\"],[\"type\",\"tablet\"]],[/(?:huawei|hono"+
         "r)([-\\w ]+)[;\\)]/i,/\\b(nexus 6p|\\w{2,4}-[atu]?[ln][01259x][012359][an]?)\\b(?!.+d\\/s)/i]"+
         ",\n[\"model\",[\"vendor\",\"Huawei\"],[\"type\",\"mobile\"]],[/\\b(poco[\\w ]+)(?: bui|\\))/i,/\\b; "+
         "(\\w+) build\\/hm\\1/i,/\\b(hm[-_ ]?note?[_ ]?(?:\\d\\w)?) bui/i,/\\b(redmi[\\-_ ]?(?:note|k)?[\\"+
         "w_ ]+)(?: bui|\\))/i,/\\b(mi[-_ ]?(?:a\\d|one|one[_ ]plus|note lte|max)?[_ ]?(?:\\d?\\w?)[_ ]?(?:"+
         "plus|se|lite)?)(?: bui|\\))/i],[[\"model\",/_/g,\" \"],[\"vendor\",\"Xiaomi\"],[\"type\",\"mobile"+
         "\"]],[/\\b(mi[-_ ]?(?:pad)(?:[\\w_ ]+))(?: bui|\\))/i],[[\"model\",/_/g,\" \"],[\"vendor\",\"Xiao"+
         "mi\"],[\"type\",\"tablet\"]],[/; (\\w+) bui.+ oppo/i,/\\b(cph[12]\\d{3}|p(?:af|c[al]|d\\w|e[ar])[mt"+
         "]\\d0|x9007|a101op)\\b/i],\n[\"model\",[\"vendor\",\"OPPO\"],[\"type\",\"mobile\"]],[/vivo (\\w+)(?"+
         ": bui|\\))/i,/\\b(v[12]\\d{3}\\w?[at])(?: bui|;)/i],[\"model\",[\"vendor\",\"Vivo\"],[\"type\",\"mob"+
         "ile\"]],[/\\b(rmx[12]\\d{3})(?: bui|;|\\))/i],[\"model\",[\"vendor\",\"Realme\"],[\"type\",\"mobile"+
         "\"]],[/\\b(milestone|droid(?:[2-4x]| (?:bionic|x2|pro|razr))?:?( 4g)?)\\b[\\w ]+build\\//i,/\\b"+
         "mot(?:orola)?[- ](\\w*)/i,/((?:moto[\\w\\(\\) ]+|xt\\d{3,4}|nexus 6)(?= bui|\\)))/i],[\"model\","+
         "[\"vendor\",\"Motorola\"],[\"type\",\"mobile\"]],[/\\b(mz60\\d|xoom[2 ]{0,2}) build\\//i],[\"model"+
         "\",[\"vendor\",\n\"Motorola\"],[\"type\",\"tablet\"]],[/((?=lg)?[vl]k\\-?\\d{3}) bui| 3\\.[-\\w; ]"+
         "{10}lg?-([06cv9]{3,4})/i],[\"model\",[\"vendor\",\"LG\"],[\"type\",\"tablet\"]],[/(lm(?:-?f100[nv"+
         "]?|-[\\w\\.]+)(?= bui|\\))|nexus [45])/i,/\\blg[-e;\\/ ]+((?!browser|netcast|android tv)\\w+)/i"+
         ",/\\blg-?([\\d\\w]+) bui/i],[\"model\",[\"vendor\",\"LG\"],[\"type\",\"mobile\"]],[/(ideatab[-\\w "+
         "]+)/i,/lenovo ?(s[56]000[-\\w]+|tab(?:[\\w ]+)|yt[-\\d\\w]{6}|tb[-\\d\\w]{6})/i],[\"model\",[\"ve"+
         "ndor\",\"Lenovo\"],[\"type\",\"tablet\"]],[/(?:maemo|nokia).*(n900|lumia \\d+)/i,/nokia[-_ ]?([-\\"+
         "w\\.]*)/i],\n[[\"model\",/_/g,\" \"],[\"vendor\",\"Nokia\"],[\"type\",\"mobile\"]],[/(pixel c)\\b/i],["+
         "\"model\",[\"vendor\",\"Google\"],[\"type\",\"tablet\"]],[/droid.+; (pixel[\\daxl ]{0,6})(?: bui|\\"+
         "))/i],[\"model\",[\"vendor\",\"Google\"],[\"type\",\"mobile\"]],[/droid.+ ([c-g]\\d{4}|so[-gl]\\w+|x"+
         "q-a\\w[4-7][12])(?= bui|\\).+chrome\\/(?![1-6]{0,1}\\d\\.))/i],[\"model\",[\"vendor\",\"Sony\"],[\""+
         "type\",\"mobile\"]],[/sony tablet [ps]/i,/\\b(?:sony)?sgp\\w+(?: bui|\\))/i],[[\"model\",\"Xperia"+
         " Tablet\"],[\"vendor\",\"Sony\"],[\"type\",\"tablet\"]],[/ (kb2005|in20[12]5|be20[12][59])\\b/i,\n/"+
         "(?:one)?(?:plus)? (a\\d0\\d\\d)(?: b|\\))/i],[\"model\",[\"vendor\",\"OnePlus\"],[\"type\",\"mobile"+
         "\"]],[/(alexa)webm/i,/(kf[a-z]{2}wi)( bui|\\))/i,/(kf[a-z]+)( bui|\\)).+silk\\//i],[\"model\",["+
         "\"vendor\",\"Amazon\"],[\"type\",\"tablet\"]],[/((?:sd|kf)[0349hijorstuw]+)( bui|\\)).+silk\\//i]"+
         ",[[\"model\",/(.+)/g,\"Fire Phone $1\"],[\"vendor\",\"Amazon\"],[\"type\",\"mobile\"]],[/(playboo"+
         "k);[-\\w\\),; ]+(rim)/i],[\"model\",\"vendor\",[\"type\",\"tablet\"]],[/\\b((?:bb[a-f]|st[hv])100-\\"+
         "d)/i,/\\(bb10; (\\w+)/i],[\"model\",[\"vendor\",\"BlackBerry\"],[\"type\",\"mobile\"]],\n[/(?:\\b|"+
         "asus_)(transfo[prime ]{4,10} \\w+|eeepc|slider \\w+|nexus 7|padfone|p00[cj])/i],[\"model\",[\"ve"+
         "ndor\",\"ASUS\"],[\"type\",\"tablet\"]],[/ (z[bes]6[027][012][km][ls]|zenfone \\d\\w?)\\b/i],[\"mo"+
         "del\",[\"vendor\",\"ASUS\"],[\"type\",\"mobile\"]],[/(nexus 9)/i],[\"model\",[\"vendor\",\"HTC\"],["+
         "\"type\",\"tablet\"]],[/(htc)[-;_ ]{1,2}([\\w ]+(?=\\)| bui)|\\w+)/i,/(zte)[- ]([\\w ]+?)(?: bui|"+
         "\\/|\\))/i,/(alcatel|geeksphone|nexian|panasonic|sony)[-_ ]?([-\\w]*)/i],[\"vendor\",[\"model\",/"+
         "_/g,\" \"],[\"type\",\"mobile\"]],[/droid.+; ([ab][1-7]-?[0178a]\\d\\d?)/i],\n[\"model\",[\"vendo"+
         "r\",\"Acer\"],[\"type\",\"tablet\"]],[/droid.+; (m[1-5] note) bui/i,/\\bmz-([-\\w]{2,})/i],[\"mo"+
         "del\",[\"vendor\",\"Meizu\"],[\"type\",\"mobile\"]],[/\\b(sh-?[altvz]?\\d\\d[a-ekm]?)/i],[\"model\","+
         "[\"vendor\",\"Sharp\"],[\"type\",\"mobile\"]],[/(blackberry|benq|palm(?=\\-)|sonyericsson|acer|a"+
         "sus|dell|meizu|motorola|polytron)[-_ ]?([-\\w]*)/i,/(hp) ([\\w ]+\\w)/i,/(asus)-?(\\w+)/i,/(mi"+
         "crosoft); (lumia[\\w ]+)/i,/(lenovo)[-_ ]?([-\\w]+)/i,/(jolla)/i,/(oppo) ?([\\w ]+) bui/i],["+
         "\"vendor\",\"model\",[\"type\",\"mobile\"]],[/(archos) (gamepad2?)/i,\n/(hp).+(touchpad(?!.+table"+
         "t)|tablet)/i,/(kindle)\\/([\\w\\.]+)/i,/(nook)[\\w ]+build\\/(\\w+)/i,/(dell) (strea[kpr\\d ]*[\\"+
         "dko])/i,/(le[- ]+pan)[- ]+(\\w{1,9}) bui/i,/(trinity)[- ]*(t\\d{3}) bui/i,/(gigaset)[- ]+(q\\w"+
         "{1,9}) bui/i,/(vodafone) ([\\w ]+)(?:\\)| bui)/i],[\"vendor\",\"model\",[\"type\",\"tablet\"]],[/"+
         "(surface duo)/i],[\"model\",[\"vendor\",\"Microsoft\"],[\"type\",\"tablet\"]],[/droid [\\d\\.]+; ("+
         "fp\\du?)(?: b|\\))/i],[\"model\",[\"vendor\",\"Fairphone\"],[\"type\",\"mobile\"]],[/(u304aa)/i],["+
         "\"model\",[\"vendor\",\"AT&T\"],[\"type\",\"mobile\"]],\n[/\\bsie-(\\w*)/i],[\"model\",[\"vendor\",\""+
         "Siemens\"],[\"type\",\"mobile\"]],[/\\b(rct\\w+) b/i],[\"model\",[\"vendor\",\"RCA\"],[\"type\",\"ta"+
         "blet\"]],[/\\b(venue[\\d ]{2,7}) b/i],[\"model\",[\"vendor\",\"Dell\"],[\"type\",\"tablet\"]],[/\\"+
         "b(q(?:mv|ta)\\w+) b/i],[\"model\",[\"vendor\",\"Verizon\"],[\"type\",\"tablet\"]],[/\\b(?:barnes[&"+
         " ]+noble |bn[rt])([\\w\\+ ]*) b/i],[\"model\",[\"vendor\",\"Barnes & Noble\"],[\"type\",\"tablet"+
         "\"]],[/\\b(tm\\d{3}\\w+) b/i],[\"model\",[\"vendor\",\"NuVision\"],[\"type\",\"tablet\"]],[/\\b(k88"+
         ") b/i],[\"model\",[\"vendor\",\"ZTE\"],[\"type\",\n\"tablet\"]],[/\\b(nx\\d{3}j) b/i],[\"model\",["+
         "\"vendor\",\"ZTE\"],[\"type\",\"mobile\"]],[/\\b(gen\\d{3}) b.+49h/i],[\"model\",[\"vendor\",\"Swis"+
         "s\"],[\"type\",\"mobile\"]],[/\\b(zur\\d{3}) b/i],[\"model\",[\"vendor\",\"Swiss\"],[\"type\",\"tabl"+
         "et\"]],[/\\b((zeki)?tb.*\\b) b/i],[\"model\",[\"vendor\",\"Zeki\"],[\"type\",\"tablet\"]],[/\\b([yr]\\"+
         "d{2}) b/i,/\\b(dragon[- ]+touch |dt)(\\w{5}) b/i],[[\"vendor\",\"Dragon Touch\"],\"model\",[\"type"+
         "\",\"tablet\"]],[/\\b(ns-?\\w{0,9}) b/i],[\"model\",[\"vendor\",\"Insignia\"],[\"type\",\"tablet\"]"+
         "],[/\\b((nxa|next)-?\\w{0,9}) b/i],\n[\"model\",[\"vendor\",\"NextBook\"],[\"type\",\"tablet\"]],["+
         "/\\b(xtreme\\_)?(v(1[045]|2[015]|[3469]0|7[05])) b/i],[[\"vendor\",\"Voice\"],\"model\",[\"type\","+
         "\"mobile\"]],[/\\b(lvtel\\-)?(v1[12]) b/i],[[\"vendor\",\"LvTel\"],\"model\",[\"type\",\"mobile\"]],"+
         "[/\\b(ph-1) /i],[\"model\",[\"vendor\",\"Essential\"],[\"type\",\"mobile\"]],[/\\b(v(100md|700na|7"+
         "011|917g).*\\b) b/i],[\"model\",[\"vendor\",\"Envizen\"],[\"type\",\"tablet\"]],[/\\b(trio[-\\w\\. "+
         "]+) b/i],[\"model\",[\"vendor\",\"MachSpeed\"],[\"type\",\"tablet\"]],[/\\btu_(1491) b/i],[\"model"+
         "\",[\"vendor\",\"Rotor\"],\n[\"type\",\"tablet\"]],[/(shield[\\w ]+) b/i],[\"model\",[\"vendor\","+
         "\"Nvidia\"],[\"type\",\"tablet\"]],[/(sprint) (\\w+)/i],[\"vendor\",\"model\",[\"type\",\"mobile\"]"+
         "],[/(kin\\.[onetw]{3})/i],[[\"model\",/\\./g,\" \"],[\"vendor\",\"Microsoft\"],[\"type\",\"mobile\""+
         "]],[/droid.+; (cc6666?|et5[16]|mc[239][23]x?|vc8[03]x?)\\)/i],[\"model\",[\"vendor\",\"Zebra\"],"+
         "[\"type\",\"tablet\"]],[/droid.+; (ec30|ps20|tc[2-8]\\d[kx])\\)/i],[\"model\",[\"vendor\",\"Zebra\""+
         "],[\"type\",\"mobile\"]],[/(ouya)/i,/(nintendo) ([wids3utch]+)/i],[\"vendor\",\"model\",[\"type\""+
         ",\"console\"]],\n[/droid.+; (shield) bui/i],[\"model\",[\"vendor\",\"Nvidia\"],[\"type\",\"conso"+
         "le\"]],[/(playstation [345portablevi]+)/i],[\"model\",[\"vendor\",\"Sony\"],[\"type\",\"console\""+
         "]],[/\\b(xbox(?: one)?(?!; xbox))[\\); ]/i],[\"model\",[\"vendor\",\"Microsoft\"],[\"type\",\"conso"+
         "le\"]],[/smart-tv.+(samsung)/i],[\"vendor\",[\"type\",\"smarttv\"]],[/hbbtv.+maple;(\\d+)/i],[[\"m"+
         "odel\",/^/,\"SmartTV\"],[\"vendor\",\"Samsung\"],[\"type\",\"smarttv\"]],[/(nux; netcast.+smarttv|l"+
         "g (netcast\\.tv-201\\d|android tv))/i],[[\"vendor\",\"LG\"],[\"type\",\"smarttv\"]],[/(apple) ?tv/"+
         "i],\n[\"vendor\",[\"model\",\"Apple TV\"],[\"type\",\"smarttv\"]],[/crkey/i],[[\"model\",\"Chromeca"+
         "st\"],[\"vendor\",\"Google\"],[\"type\",\"smarttv\"]],[/droid.+aft(\\w)( bui|\\))/i],[\"model\",[\"v"+
         "endor\",\"Amazon\"],[\"type\",\"smarttv\"]],[/\\(dtv[\\);].+(aquos)/i],[\"model\",[\"vendor\",\"Sha"+
         "rp\"],[\"type\",\"smarttv\"]],[/\\b(roku)[\\dx]*[\\)\\/]((?:dvp-)?[\\d\\.]*)/i,/hbbtv\\/\\d+\\.\\d+\\"+
         ".\\d+ +\\([\\w ]*; *(\\w[^;]*);([^;]*)/i],[[\"vendor\",g],[\"model\",g],[\"type\",\"smarttv\"]],[/"+
         "\\b(android tv|smart[- ]?tv|opera tv|tv; rv:)\\b/i],[[\"type\",\"smarttv\"]],[/((pebble))app/i],"+
         "\n[\"vendor\",\"model\",[\"type\",\"wearable\"]],[/droid.+; (glass) \\d/i],[\"model\",[\"vendor\","+
         "\"Google\"],[\"type\",\"wearable\"]],[/droid.+; (wt63?0{2,3})\\)/i],[\"model\",[\"vendor\",\"Zebr"+
         "a\"],[\"type\",\"wearable\"]],[/(quest( 2)?)/i],[\"model\",[\"vendor\",\"Facebook\"],[\"type\",\"w"+
         "earable\"]],[/(tesla)(?: qtcarbrowser|\\/[-\\w\\.]+)/i],[\"vendor\",[\"type\",\"embedded\"]],[/droid"+
         " .+?; ([^;]+?)(?: bui|\\) applew).+? mobile safari/i],[\"model\",[\"type\",\"mobile\"]],[/droid "+
         ".+?; ([^;]+?)(?: bui|\\) applew).+?(?! mobile) safari/i],[\"model\",[\"type\",\n\"tablet\"]],[/"+
         "\\b((tablet|tab)[;\\/]|focus\\/\\d(?!.+mobile))/i],[[\"type\",\"tablet\"]],[/(phone|mobile(?:[;\\/"+
         "]| safari)|pda(?=.+windows ce))/i],[[\"type\",\"mobile\"]],[/(android[-\\w\\. ]{0,9});.+buil/i],[\""+
         "model\",[\"vendor\",\"Generic\"]]],h=[[/(applewebkit)\\/([\\w\\.]+)/i],[\"name\",\"version\"]],n=[["+
         "/(mozilla)\\/([\\w\\.]+)/i],[\"name\",\"version\"]],k=[[/(safari)\\/([\\w\\.]+)/i],[\"name\",\"versi"+
         "on\"]],l=[[/microsoft (windows) (vista|xp)/i],[\"name\",\"version\"],[/(windows) nt 6\\.2; (arm)/"+
         "i,/(windows (?:phone(?: os)?|mobile))[\\/ ]?([\\d\\.\\w ]*)/i,\n/(windows)[\\/ ]?([ntce\\d\\. ]+\\w"+
         ")(?!.+xbox)/i],[\"name\",\"version\"],[/(win(?=3|9|n)|win 9x )([nt\\d\\.]+)/i],[[\"name\",\"Windo"+
         "ws\"],[\"version\",f,{ME:\"4.90\",\"NT 3.11\":\"NT3.51\",\"NT 4.0\":\"NT4.0\",2E3:\"NT 5.0\",XP:[\"NT"+
         " 5.1\",\"NT 5.2\"],Vista:\"NT 6.0\",7:\"NT 6.1\",8:\"NT 6.2\",\"8.1\":\"NT 6.3\",10:[\"NT 6.4\",\"NT "+
         "10.0\"],RT:\"ARM\"}]],[/ip[honead]{2,4}\\b(?:.*os ([\\w]+) like mac|; opera)/i,/cfnetwork\\/.+dar"+
         "win/i],[[\"version\",/_/g,\".\"],[\"name\",\"iOS\"]],[/(mac os x) ?([\\w\\. ]*)/i,/(macintosh|mac_"+
         "powerpc\\b)(?!.+haiku)/i],[[\"name\",\n\"Mac OS\"],[\"version\",/_/g,\".\"]],[/droid ([\\w\\.]+)\\"+
         "b.+(android[- ]x86)/i],[\"version\",\"name\"],[/(android|webos|qnx|bada|rim tablet os|maemo|meego"+
         "|sailfish)[-\\/ ]?([\\w\\.]*)/i,/(blackberry)\\w*\\/([\\w\\.]*)/i,/(tizen|kaios)[\\/ ]([\\w\\.]+)/"+
         "i,/\\((series40);/i],[\"name\",\"version\"],[/\\(bb(10);/i],[\"version\",[\"name\",\"BlackBerry\"]]"+
         ",[/(?:symbian ?os|symbos|s60(?=;)|series60)[-\\/ ]?([\\w\\.]*)/i],[\"version\",[\"name\",\"Symbian"+
         "\"]],[/mozilla\\/[\\d\\.]+ \\((?:mobile|tablet|tv|mobile; [\\w ]+); rv:.+ gecko\\/([\\w\\.]+)/i],["+
         "\"version\",\n[\"name\",\"Firefox OS\"]],[/web0s;.+rt(tv)/i,/\\b(?:hp)?wos(?:browser)?\\/([\\w\\"+
         ".]+)/i],[\"version\",[\"name\",\"webOS\"]],[/crkey\\/([\\d\\.]+)/i],[\"version\",[\"name\",\"Chromeca"+
         "st\"]],[/(cros) [\\w]+ ([\\w\\.]+\\w)/i],[[\"name\",\"Chromium OS\"],\"version\"],[/(nintendo|playst"+
         "ation) ([wids345portablevuch]+)/i,/(xbox); +xbox ([^\\);]+)/i,/\\b(joli|palm)\\b ?(?:os)?\\/?([\\"+
         "w\\.]*)/i,/(mint)[\\/\\(\\) ]?(\\w*)/i,/(mageia|vectorlinux)[; ]/i,/([kxln]?ubuntu|debian|suse|op"+
         "ensuse|gentoo|arch(?= linux)|slackware|fedora|mandriva|centos|pclinuxos|red ?hat|zenwalk|linpu"+
         "s|raspbian|plan 9|minix|risc os|contiki|deepin|manjaro|elementary os|sabayon|linspire)(?: gnu\\/"+
         "linux)?(?: enterprise)?(?:[- ]linux)?(?:-gnu)?[-\\/ ]?(?!chrom|package)([-\\w\\.]*)/i,\n/(hurd|"+
         "linux) ?([\\w\\.]*)/i,/(gnu) ?([\\w\\.]*)/i,/\\b([-frentopcghs]{0,5}bsd|dragonfly)[\\/ ]?(?!amd|[i"+
         "x346]{1,2}86)([\\w\\.]*)/i,/(haiku) (\\w+)/i],[\"name\",\"version\"],[/(sunos) ?([\\w\\.\\d]*)/i],"+
         "[[\"name\",\"Solaris\"],\"version\"],[/((?:open)?solaris)[-\\/ ]?([\\w\\.]*)/i,/(aix) ((\\d)(?=\\"+
         ".|\\)| )[\\w\\.])*/i,/\\b(beos|os\\/2|amigaos|morphos|openvms|fuchsia|hp-ux)/i,/(unix) ?([\\w\\.]"+
         "*)/i],[\"name\",\"version\"]];a.Bb=[\"name\",\"version\",\"major\"];a.Cb=\"model vendor type consol"+
         "e mobile smarttv tablet wearable embedded\".split(\" \");\na.Db=[\"name\",\"version\"];a.Ab=[\"na"+
         "me\",\"version\"];a.Fb=[\"name\",\"version\"];a.Eb=[\"name\",\"version\"];return a}())))})();\n"
            // disable payload compression
            .replaceFirst("\\(\\);\\Z", "({'compress':false});");

      // Runs as the last constructor step, after jsc and context are set. The field initializer
      // for diLogger has also run by then, because Java runs field initializers before the
      // constructor body.
      primeWebView();
   }

   /**
    * Loads a page with the same structure as the real one, but with a placeholder script in place
    * of the collection program. The JavaScriptFuture is created and then dropped; no reference is
    * kept and its result is never requested, so any effect comes from constructing it.
    */
   private void primeWebView()
   {
      // A top-level var in a page script becomes a property of window, so
      // window.hasOwnProperty('fortyone') is true and the page's entry-point check passes. The
      // stub collect ignores its argument and changes nothing, so the page moves straight on to
      // resolve with the input's current value.
      final String html = getHtmlPage("var fortyone = {}; var collect = function(name) {}; fortyone['collect'] = collect;");

      // The new object is neither stored nor returned. Whatever JavaScriptFuture starts in its
      // constructor happens here, and nothing waits for it to finish.
      new JavaScriptFuture(context, html);
   }

   private String getHtmlPage(final String jsc)
   {
      // The page runs in a fixed order. First, window.TelraNix is created only if nothing has
      // already defined it, and start is announced. Next comes the collection script. Then the
      // input named and id'd "js" is declared. Last, the script that calls collect runs. That last
      // script must come after the input, because getElementById only finds elements already
      // parsed when the script runs. Any exception in it, including a missing window.fortyone, is
      // passed to reject as a message string. Otherwise resolve receives the input's value.
      final String html =
            "<!--suppress XmlHighlighting -->\n"
                  + "<body>\n"
                  + "   <script type=\"text/javascript\">\n"
                  + "      if (!window['TelraNix'])\n"
                  + "      {\n"
                  + "         // Gingerbread emulator workaround: Use window.prompt to call back to Java\n"
                  + "         (function() {\n"
                  + "            window['TelraNix'] = {};\n"
                  + "            function addCallback(name)\n"
                  + "            {\n"
                  + "               TelraNix[name] = function()\n"
                  + "               {\n"
                  + "                  var request = {\n"
                  + "                     'method': name,\n"
                  + "                     'arguments': Array.prototype.slice.call(arguments)\n"
                  + "                  };\n"
                  + "                  window.prompt(JSON.stringify(request));\n"
                  + "               };\n"
                  + "            }\n"
                  + "            addCallback('start');\n"
                  + "            addCallback('resolve');\n"
                  + "            addCallback('reject');\n"
                  + "         })();\n"
                  + "      }\n"
                  + "      window.TelraNix.start();\n"
                  + "   </script>\n"
                  + "   <script type=\"text/javascript\">\n"
                  + "   //<![CDATA[\n"
                  + "   @__JSC__@\n"
                  + "   //]]>\n"
                  + "   </script>\n"
                  + "   <input type=\"text\" name=\"js\" id=\"js\"/>\n"
                  + "   <script type=\"text/javascript\">\n"
                  + "      try\n"
                  + "      {\n"
                  + "         if(!window.hasOwnProperty('fortyone'))\n"
                  + "         {\n"
                  + "            throw new Error(\"JSC entry point not found\");\n"
                  + "         }\n"
                  + "         window.fortyone.collect('js');\n"
                  + "         window.TelraNix.resolve(document.getElementById('js').value);\n"
                  + "      }\n"
                  + "      catch(e) { window.TelraNix.reject(e.message); }\n"
                  + "   </script>\n"
                  + "</body>\n";

      // String.replace with a CharSequence target is a literal replacement, unlike replaceAll, so
      // $ signs and backslashes in the script are copied as written and never read as group
      // references. The marker appears once in the template, so the script is inserted exactly
      // once.
      return html.replace("@__JSC__@", jsc);
   }

   /**
    * One shared logger taken from DILogger.getInstance() when the handler is built. Only
    * getPayload uses it, for the debug line before the final wait and for the error logged when no
    * future validates.
    */
   private final DILogger diLogger = DILogger.getInstance();

   /**
    * timeout is a budget in milliseconds for the whole call, measured from the first line.
    * Building the page, both validations and the final get all draw on the same budget. The result
    * is whatever JavaScriptFuture.get returns within the time left. TimeoutException comes from
    * checkTime when the budget is spent between steps. ExecutionException wraps a
    * TelraNixException when neither future validates. InterruptedException is declared for the
    * blocking calls.
    */
   public String getPayload(final long timeout)
         throws InterruptedException, ExecutionException, TimeoutException
   {
      // Single monotonic reference point for every later remainingMillis call. System.nanoTime is
      // not affected by wall-clock changes, so a clock adjustment during the call does not stretch
      // or shrink the budget.
      final long start = System.nanoTime();
      // Rejects a zero or negative timeout before any page is built or any future is created.
      checkTime(timeout);

      // is the emulator likely slower?
      final boolean hasEmulatorFactor = Build.DEVICE.startsWith("generic");

      // The page is built once and reused for both futures, so the second attempt loads exactly
      // the same script as the first.
      final String html = getHtmlPage(jsc);
      // Checks again after building the page. A page of this size takes time to assemble, and a
      // tiny timeout can be used up here.
      checkTime(remainingMillis(start, timeout));

      // short first wait on devices, longer on emulators
      final long timeBoxMillisHopeFaster = hasEmulatorFactor ? 1500L : 200L;

      // First candidate. Its result is not requested yet; validate below decides whether it is
      // used or kept only as a fallback.
      final JavaScriptFuture jsf = new JavaScriptFuture(this.context, html);

      // The first wait is the short window (200 ms on a device, 1500 ms when Build.DEVICE starts
      // with "generic"), capped by the time left. Example on a device with timeout 1000 and 10 ms
      // spent so far: clamp(200, 990) gives 200. On an emulator with the same numbers: clamp(1500,
      // 990) gives 990. If time has already run out here, remainingMillis is zero or negative, and
      // clamp applies no cap, so the full window is used.
      final boolean validFirst =
            jsf.validate(clamp(timeBoxMillisHopeFaster, remainingMillis(start, timeout)));

      // Holds whichever future passed validation. Each branch below either assigns it or throws,
      // so it is always set before the final get.
      JavaScriptFuture jscFuture;

      // Fast path: the first future validated within its window, so no second future is created.
      if (validFirst)
      {
         // Only this future is used; nothing else was started in this call besides page building.
         jscFuture = jsf;
      }
      else
      {
         // Before starting a second future, this check fails the call with TimeoutException if the
         // first window used up the budget. Otherwise a second attempt would start with no time
         // left.
         checkTime(remainingMillis(start, timeout));

         // A fresh future over the same page. The first future is not dropped: it is kept so it
         // can be checked once more below if this one also fails.
         final JavaScriptFuture jsfNew = new JavaScriptFuture(this.context, html);

         // The second attempt waits up to 1500 ms on any device, capped by the time left. Example
         // with timeout 1000: the first window on a device ends at about 210 ms elapsed, so
         // clamp(1500, 790) gives 790. The second attempt can therefore use almost all the
         // remaining budget.
         final boolean validNew =
               jsfNew.validate(clamp(1500L, remainingMillis(start, timeout)));

         // Preferred over the first future because it proved valid within its own window.
         if (validNew)
         {
            // From here the first future is not used again in this call.
            jscFuture = jsfNew;
         }
         else if (jsf.validate(0L))
         {
            // Reached only when the second future failed and a zero-budget validate of the first
            // future then returned true. The first future may have become valid during the time
            // spent on the second, and it is used in that case.
            jscFuture = jsf;
         }
         else
         {
            // Both futures failed, including the recheck of the first. The error is logged before
            // the exception is thrown, so the log records it even if the caller swallows the
            // exception.
            diLogger.logError("Couldn't get a valid WebView");
            // The caller sees an ExecutionException whose cause is the TelraNixException.
            // fillInStackTrace records the stack at this throw site.
            throw new ExecutionException(
               new TelraNixException("Couldn't get a valid WebView").fillInStackTrace());
         }
      }

      // remainingMillis can be negative by now, because validation may run past the budget. The
      // value is floored at zero, so get and the debug log never receive a negative limit.
      final long remainingTimeMillis = Math.max(0, remainingMillis(start, timeout));

      // The logged value is the exact limit passed to get on the next line, so the log shows how
      // much of the budget was left for the script itself.
      diLogger.logDebug(
         "Waiting for JSC execution with time limit = " + remainingTimeMillis);

      // Blocks for at most the time left. Any TimeoutException, ExecutionException or
      // InterruptedException from this call goes straight to the caller without being logged here.
      return jscFuture.get(remainingTimeMillis, TimeUnit.MILLISECONDS);
   }

   /**
    * Milliseconds left of timeout since start; the result may be negative once the budget is
    * spent. TimeUnit.toMillis truncates the elapsed nanoseconds, so up to one millisecond less
    * than the true elapsed time is counted. Example: timeout 3000 and 1,200,400,000 ns elapsed
    * gives 3000 - 1200 = 1800.
    */
   private static long remainingMillis(long start, long timeout)
   {
      // Subtracting two nanoTime readings gives the elapsed interval. The individual readings have
      // no fixed origin, so only their difference has any meaning.
      return timeout - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
   }
}
