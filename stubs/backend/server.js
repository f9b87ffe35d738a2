// Stand-in for the app's alert backend (Socket.IO + HTTP) at its fixed address (http://203.0.113.10:3009
// and http://203.0.113.10:3001/api), served on 127.0.0.1 instead; the app reaches it with -Depicentra.host=127.0.0.1.
// Run: npm ci --prefix stubs/backend && node stubs/backend/server.js
// Port 3009: Socket.IO + /api, port 3001: /api (override with EPICENTRA_PORT / EPICENTRA_API_PORT).
// GET /api/recorded lists every event and request received on both ports; DELETE /api/recorded clears it.
'use strict';
const http = require('http');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const MAIN_PORT = Number(process.env.EPICENTRA_PORT || 3009);
const API_PORT = Number(process.env.EPICENTRA_API_PORT || 3001);
const WINDOW_MS = 10000;
const GRAVITY = 9.81;

let recorded = [];   // {port, kind, name, body, time}
let reports = [];    // {deviceId, latitude, longitude, accel, at, clustered}

function record(port, kind, name, body) {
    recorded.push({ port, kind, name, body, time: new Date().toISOString() });
    console.log(`[${port}] ${kind} ${name} ${JSON.stringify(body)}`);
}

// Net acceleration of one report in m/s²: the given magnitude, else |x,y,z| minus gravity.
function netAcceleration(a) {
    if (!a) return 0;
    if (typeof a.magnitude === 'number') return Math.abs(a.magnitude);
    return Math.abs(Math.hypot(a.x || 0, a.y || 0, a.z || 0) - GRAVITY);
}

// Local magnitude estimate from the mean peak acceleration: M = log10(PGA in cm/s²) + 2.
function estimateMagnitude(meanAccel) {
    return Math.round((Math.log10(Math.max(meanAccel * 100, 1)) + 2) * 10) / 10;
}

function recentReports(now) {
    reports = reports.filter((r) => now - r.at <= WINDOW_MS);
    return reports;
}

function addReport(body, accel) {
    const now = Date.now();
    recentReports(now).push({ deviceId: body.deviceId, latitude: Number(body.latitude), longitude: Number(body.longitude), accel, at: now, clustered: false });
    if (accel === null) return; // sensor-reports only count for verify-shake
    const cluster = reports.filter((r) => !r.clustered && r.accel !== null);
    const devices = new Set(cluster.map((r) => r.deviceId));
    if (devices.size < 2) return;
    cluster.forEach((r) => { r.clustered = true; });
    const mean = (key) => cluster.reduce((s, r) => s + r[key], 0) / cluster.length;
    const alert = {
        magnitude: estimateMagnitude(mean('accel')),
        epicenter: { latitude: mean('latitude'), longitude: mean('longitude') },
        reportCount: cluster.length,
        timestamp: now,
    };
    io.emit('earthquake-alert', alert);
    console.log(`[${MAIN_PORT}] broadcast earthquake-alert ${JSON.stringify(alert)} from ${[...devices].join(', ')}`);
}

function send(res, status, obj) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(obj));
}

const ROUTES = {
    [MAIN_PORT]: {
        '/api/seismic-report': (b) => { addReport(b, netAcceleration(b.acceleration)); return [200, { success: true }]; },
        '/api/fcm-token': () => [200, { success: true }],
        '/api/location': () => [200, { success: true }],
        '/api/sensor-report': (b) => { addReport(b, null); return [200, { success: true }]; },
        '/api/verify-shake': (b) => {
            const recent = recentReports(Date.now());
            const confirmed = recent.some((r) => r.deviceId !== b.deviceId);
            return [200, { confirmed, reportCount: recent.length }];
        },
    },
    [API_PORT]: {
        '/api/user-earthquake-report': () => [201, { success: true }],
    },
};

function handler(port) {
    return (req, res) => {
        const path = req.url.split('?')[0];
        if (path === '/api/recorded' && req.method === 'GET') return send(res, 200, recorded);
        if (path === '/api/recorded' && req.method === 'DELETE') {
            recorded = [];
            reports = [];
            console.log(`[${port}] cleared recorded`);
            return send(res, 200, { success: true });
        }
        const route = ROUTES[port][path];
        if (!route || req.method !== 'POST') {
            console.log(`[${port}] 404 ${req.method} ${req.url}`);
            return send(res, 404, { error: 'Not found' });
        }
        let raw = '';
        req.setEncoding('utf8');
        req.on('data', (chunk) => { raw += chunk; });
        req.on('end', () => {
            let body;
            try {
                body = JSON.parse(raw || '{}');
            } catch (e) {
                console.log(`[${port}] 400 ${path} bad JSON`);
                return send(res, 400, { error: 'Invalid JSON' });
            }
            record(port, 'http', path, body);
            const [status, answer] = route(body);
            send(res, status, answer);
        });
    };
}

const mainServer = http.createServer(handler(MAIN_PORT));
const io = new Server(mainServer, { cors: { origin: '*' } });
io.on('connection', (socket) => {
    console.log(`[${MAIN_PORT}] socket connected ${socket.id} (${socket.conn.transport.name})`);
    socket.on('register', (body) => record(MAIN_PORT, 'socket', 'register', body));
    socket.on('seismic-report', (body) => {
        record(MAIN_PORT, 'socket', 'seismic-report', body);
        socket.emit('report-confirmed', { message: 'Raporunuz alındı. Katkınız için teşekkürler!' });
        addReport(body || {}, netAcceleration(body && body.acceleration));
    });
    socket.on('disconnect', (reason) => console.log(`[${MAIN_PORT}] socket disconnected ${socket.id} (${reason})`));
});
mainServer.listen(MAIN_PORT, HOST, () => console.log(`🌍 Backend stand-in: Socket.IO + /api on http://${HOST}:${MAIN_PORT}`));
http.createServer(handler(API_PORT)).listen(API_PORT, HOST, () => console.log(`🌍 Backend stand-in: /api on http://${HOST}:${API_PORT}`));
