create table wise_mail_eml
(
id varchar(50) not null,
user_id int null,
accounts_id int null,
mailbox_id int null,
name varchar(255) null,
emltitle varchar(1000) null,
emladdress text null,
emlcc text null,
emlbcc text null,
emlbody text null,
emlsource text null,
emldate datetime null,
emldatetime datetime null,
emlsize int null,
ishtml int null,
hadread int null,
black int null,
wisemail int null,
runtimes int null,
attachments_count int null,
primary key (id)
)
