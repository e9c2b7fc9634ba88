create table oa_mywork_attachment
(
id int identity not null,
guid varchar(50) null,
work_guid varchar(50) null,
workid int null,
name varchar(255) null,
atype varchar(50) null,
filetype varchar(50) null,
content text null,
islink int null,
redirect_id int null,
fromcamera int null,
userid int null,
uploaduserid int null,
uploaddate datetime null,
primary key (id)
)
