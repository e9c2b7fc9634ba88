create table oa_message
(
id numeric(18,0) not null,
sender int null,
sendername varchar(255) null,
receiver int null,
receivername varchar(255) null,
msgtype varchar(50) null,
occurdate datetime null,
occurtime datetime null,
body text null,
textbody text null,
hadread int null,
primary key (id)
)
