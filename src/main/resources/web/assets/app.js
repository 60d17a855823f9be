'use strict';
const $ = id => document.getElementById(id);
const STATS = {antixray: 'Anti-xray', checks: 'Active checks', players: 'Players', tps: 'TPS', cacheHitRate: 'Cache hit %',
  alertsToday: 'Alerts today', chunks: 'Chunks veiled', avgMs: 'Avg ms', web: 'Web'};
let session = JSON.parse(sessionStorage.getItem('veilmine') || 'null');
let timer;

function el(tag, text = '', ...children) {
  const node = document.createElement(tag);
  node.textContent = text;
  node.append(...children);
  return node;
}

const time = millis => new Date(millis).toLocaleString();
const where = e => `${e.world} ${e.x},${e.y},${e.z}`;

async function api(path, method = 'GET') {
  const headers = {Authorization: 'Bearer ' + session.sessionToken};
  if (method === 'POST' && session.csrfToken) headers['X-VeilMine-CSRF'] = session.csrfToken;
  const response = await fetch(path, {method, headers});
  if (response.status === 401) {
    logout();
    throw new Error('Session ended');
  }
  return response.json();
}

function load(path, render) {
  api(path).then(render).catch(error => console.warn(path, error));
}

async function login(token) {
  $('loginError').textContent = '';
  try {
    const response = await fetch('/api/auth/login', {method: 'POST', headers: {'Content-Type': 'application/json'},
      body: JSON.stringify({token})});
    const data = await response.json();
    if (!data.ok) {
      $('loginError').textContent = data.message || data.error;
      return;
    }
    session = data;
    sessionStorage.setItem('veilmine', JSON.stringify(data));
    show();
  } catch (error) {
    $('loginError').textContent = 'Login failed: ' + error.message;
  }
}

function logout() {
  clearInterval(timer);
  session = null;
  sessionStorage.removeItem('veilmine');
  $('panel').hidden = true;
  $('loginForm').hidden = false;
}

function show() {
  $('loginForm').hidden = true;
  $('panel').hidden = false;
  refresh();
  load('/api/config', data => { $('config').textContent = data.config; });
  clearInterval(timer);
  timer = setInterval(refresh, 5000);
}

function refresh() {
  load('/api/dashboard', data => $('stats').replaceChildren(...Object.entries(STATS).map(([key, label]) => {
    const value = data[key];
    return el('div', '', el('dt', label), el('dd', typeof value === 'boolean' ? (value ? 'on' : 'off') : String(value)));
  })));
  load('/api/alerts', data => $('alerts').replaceChildren(...data.alerts.map(alert => {
    const button = el('button', 'Review');
    button.onclick = () => api('/api/alerts/review?id=' + alert.id, 'POST').then(refresh).catch(error => console.warn(error));
    const row = el('tr');
    [time(alert.createdAt), alert.name, alert.check, alert.vl, where(alert)].forEach(text => row.append(el('td', text)));
    row.append(el('td', '', button));
    return row;
  })));
  load('/api/reports', data => $('reports').replaceChildren(...data.reports.map(report =>
    el('li', `${time(report.createdAt)} ${report.name}: ${report.path}`))));
  loadLogs();
}

function loadLogs() {
  load('/api/logs?type=' + encodeURIComponent($('logType').value) + '&lines=50', data => {
    $('logs').textContent = data.lines.join('\n');
  });
}

function showPlayer(player) {
  $('player').textContent = player.error ? player.error : [
    `${player.name} ${player.uuid} ${player.edition}`,
    'Violations:', ...player.violations.map(v => `  ${time(v.createdAt)} ${v.check} VL ${v.vl} ${where(v)}`),
    'Mining:', ...player.mining.map(m => `  ${time(m.createdAt)} ${m.block} ${where(m)} ${m.tool}`)
  ].join('\n');
}

$('loginForm').addEventListener('submit', event => {
  event.preventDefault();
  login($('tokenInput').value);
});
$('playerForm').addEventListener('submit', event => {
  event.preventDefault();
  load('/api/player?name=' + encodeURIComponent($('playerName').value), showPlayer);
});
$('logType').addEventListener('change', loadLogs);

const params = new URLSearchParams(location.search);
if (params.has('token')) {
  history.replaceState(null, '', location.pathname);
  login(params.get('token'));
} else if (session) {
  show();
}
