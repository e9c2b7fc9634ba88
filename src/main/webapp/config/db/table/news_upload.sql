create table news_upload
(
id int identity not null,
user_id int null,
oldfilename varchar(255) null,
newfilename varchar(1000) null,
filesize int null,
uploaddate datetime null,
primary key (id)
)
