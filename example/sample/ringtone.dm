--sample-tone
Content-Type: text/plain
Content-Transfer-Encoding: binary

A sample tone, sent as an OMA forward-lock message.
--sample-tone--
