// DynamoDB stand-in: dynalite (in memory) on 127.0.0.1, with the four tables the app's mapper classes name.
// Usage: node start.js [port]   (default 8000). Prints "ready" once the tables exist.
var dynalite = require('dynalite')
var http = require('http')

var port = +(process.argv[2] || 8000)
var tables = [
  {TableName: 'UserTable', hash: ['Email', 'S']},
  {TableName: 'Headset', hash: ['Email', 'S']},
  {TableName: 'SelfTesting', hash: ['Email', 'S'], range: ['TestDate_L_Start', 'S']},
  {TableName: 'Customization', hash: ['Email', 'S'], range: ['ModeIdx', 'N']},
]

function createTable(t, done) {
  var keys = [t.hash].concat(t.range ? [t.range] : [])
  var body = JSON.stringify({
    TableName: t.TableName,
    AttributeDefinitions: keys.map(function(k) { return {AttributeName: k[0], AttributeType: k[1]} }),
    KeySchema: keys.map(function(k, i) { return {AttributeName: k[0], KeyType: i ? 'RANGE' : 'HASH'} }),
    ProvisionedThroughput: {ReadCapacityUnits: 5, WriteCapacityUnits: 5},
  })
  var req = http.request({host: '127.0.0.1', port: port, method: 'POST', path: '/', headers: {
    'Content-Type': 'application/x-amz-json-1.0',
    'X-Amz-Target': 'DynamoDB_20120810.CreateTable',
    'Authorization': 'AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0',
    'X-Amz-Date': '20260101T000000Z',
  }}, function(res) {
    var text = ''
    res.on('data', function(d) { text += d })
    res.on('end', function() { done(res.statusCode == 200 ? null : new Error(text)) })
  })
  req.on('error', done)
  req.end(body)
}

var server = dynalite({createTableMs: 0, deleteTableMs: 0, updateTableMs: 0})
server.listen(port, '127.0.0.1', function(err) {
  if (err) throw err
  var left = tables.slice()
  ;(function next(err) {
    if (err) { console.error(err.message); process.exit(1) }
    if (!left.length) return console.log('ready')
    createTable(left.shift(), next)
  })()
})
