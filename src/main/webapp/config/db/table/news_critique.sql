create table news_critique
(
id int identity not null,
guid varchar(50) null,
pid int null,
level_ int null,
news_id int null,
user_id int null,
content text null,
rq varchar(20) null,
lastmodifydate datetime null,
ipaddr varchar(50) null,
isresearch int null,
researchid int null,
locked int null,
detailcount int null,
agreecount int null,
unagreecount int null,
primary key (id)
)
