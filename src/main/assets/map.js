// The map pages' shared script. Each page names its map and sets `places` before loading this; the
// script draws them on a plain offline map (no tiles) and talks to the app through `andromomap`.
var bounds = {north: 28, south: 20.5, west: -17.5, east: -8.5};

function position(element, lat, lng) {
  element.style.left = (lng - bounds.west) / (bounds.east - bounds.west) * 100 + '%';
  element.style.top = (bounds.north - lat) / (bounds.north - bounds.south) * 100 + '%';
}

function element(tag, id, parent) {
  var e = document.createElement(tag);
  if (id) e.id = id;
  parent.appendChild(e);
  return e;
}

var map = element('div', 'map', document.body);
var info = element('div', 'info', document.body);
var myLocation = element('p', 'my-location', document.body);
var myMarker = element('div', 'my-marker', map);
var locate = element('button', 'locate', document.body);
locate.textContent = 'Locate me';
locate.onclick = function () { andromomap.refreshCurrentLocation(); };

places.forEach(function (place) {
  var marker = element('button', null, map);
  marker.className = 'place';
  marker.textContent = place.name;
  position(marker, place.lat, place.lng);
  marker.onclick = function () { openInfoWindow(place); };
});

function openInfoWindow(place) {
  info.innerHTML = '';
  element('h2', null, info).textContent = place.name;
  element('p', null, info).textContent = place.lat + ', ' + place.lng;
  if (andromomap.isNavigationAppAvailable(place.lat, place.lng)) {
    var navigate = element('button', 'navigate', info);
    navigate.textContent = 'Navigate';
    navigate.onclick = function () { andromomap.navigateToLocation(place.lat, place.lng); };
  }
  var close = element('button', 'close', info);
  close.textContent = 'Close';
  close.onclick = closeActiveInfoWindow;
  info.style.display = 'block';
}

function closeActiveInfoWindow() {
  info.style.display = 'none';
}

// Shows the position that the app holds; moved tells whether it has just been replaced.
function refreshCurrentLocationMarker(moved) {
  if (!andromomap.isLocationAvailable()) return;
  var lat = andromomap.getLatitude(), lng = andromomap.getLongitude();
  myLocation.textContent = 'My location: ' + lat.toFixed(5) + ', ' + lng.toFixed(5) + (moved ? '' : ' (unchanged)');
  myLocation.style.display = 'block';
  position(myMarker, lat, lng);
  myMarker.style.display = 'block';
}

function hideMyLocation() {
  myLocation.style.display = 'none';
  myMarker.style.display = 'none';
}

refreshCurrentLocationMarker(true);
