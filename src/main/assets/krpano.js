/* Stand-in for the krpano panorama viewer (a renderer that cannot be had here): embedpano() reads
   the krpano XML and shows the panorama image it names (a cube's front face) as a plain <img>. */
function embedpano(opts) {
  var target = document.getElementById(opts.target), xhr = new XMLHttpRequest();
  xhr.onload = function () {
    var doc = new DOMParser().parseFromString(xhr.responseText || '', 'text/xml');
    var el = doc.querySelector('image cylinder, image sphere, image cube');
    if (!el || !target) return;
    var img = document.createElement('img');
    img.src = el.getAttribute('url').replace(/%s/g, 'f');
    img.style.cssText = 'max-width:100%;max-height:100%;display:block;margin:auto';
    target.appendChild(img);
  };
  try { xhr.open('GET', opts.xml); xhr.send(); } catch (e) { /* file access refused: show nothing */ }
}
